/*
 * Handles a finished block call for a timeline author. An UpdateUserStateEvent is posted only when
 * the result flag is true.
 */
package com.ralrofen.module_center.joke

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.EventBusHelper

class BlockUserSuccess(private val item: TimeLineEntity,
                       private val activity: FriendlyJokesDetailsActivity) : (BooleanEntity) -> Unit {
    override fun invoke(it1: BooleanEntity) {
        if (it1.result) {
            EventBusHelper.post(UpdateUserStateEvent(userId = item.userId,
                    isBlocked = 1))
        }
        // These steps run whatever the result flag, removing cached user info and calling
        // showView.
        UserManager.instance.removeUserInfo(item.userId)
        activity.showView()
    }
}

/*
 * Handles a finished block call for a comment's author. An UpdateUserStateEvent is posted only
 * when the result flag is true.
 */
package com.ralrofen.module_center.joke

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.TimeLineCommentEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.EventBusHelper

class BlockCommentSuccess(private val item: TimeLineCommentEntity,
                          private val activity: FriendlyJokesDetailsActivity) : (BooleanEntity) -> Unit {
    override fun invoke(it1: BooleanEntity) {
        if (it1.result) {
            EventBusHelper.post(UpdateUserStateEvent(userId = item.userId,
                    isBlocked = 1))
        }
        // These two steps run even when result is false, so the cached user info is always dropped
        // and showView is always called.
        UserManager.instance.removeUserInfo(item.userId)
        activity.showView()
    }
}

/*
 * Handles the block response for the moment's author, whose id is read from
 * activity.timeLine.userId each time.
 */
package com.ralrofen.moment.ui.detail

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.EventBusHelper

class BlockResultHandler(private val activity: MomentDetailActivity): (BooleanEntity) -> Unit {
    override fun invoke(it: BooleanEntity) {
        if (it.result) {
            EventBusHelper.post(UpdateUserStateEvent(activity.timeLine.userId, blocked = 1))
            // The screen closes only on a true result; removeUserInfo below runs either way.
            activity.finish()
        }
        UserManager.getInstance().removeUserInfo(activity.timeLine.userId)
    }
}

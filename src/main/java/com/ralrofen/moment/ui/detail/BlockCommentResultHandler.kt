/*
 * Posts a blocked-state event for the given user, but only when the block result is true.
 */
package com.ralrofen.moment.ui.detail

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.EventBusHelper

class BlockCommentResultHandler(private val userId: String): (BooleanEntity) -> Unit {
    override fun invoke(it: BooleanEntity) {
        if (it.result) {
            EventBusHelper.post(UpdateUserStateEvent(userId, blocked = 1))
        }
        // This also runs on a false result, so the user's stored info is removed in every case.
        UserManager.getInstance().removeUserInfo(userId)
    }
}

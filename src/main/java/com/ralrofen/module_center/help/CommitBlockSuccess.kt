/*
 * Handles a comment block response by posting an UpdateUserStateEvent that marks the comment's
 * user as blocked when the server reports success.
 */
package com.ralrofen.module_center.help

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.HelpCenterCommentsEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.EventBusHelper

class CommitBlockSuccess(
    private val item: HelpCenterCommentsEntity
) : (BooleanEntity) -> Unit {
    override fun invoke(it: BooleanEntity) {
        if (it.result) {
            EventBusHelper.post(
                UpdateUserStateEvent(userId = item.userId, isBlocked = 1)
            )
        }
        // This runs whether or not result is true, so the cached user info is dropped either way.
        UserManager.instance.removeUserInfo(item.userId)
    }
}

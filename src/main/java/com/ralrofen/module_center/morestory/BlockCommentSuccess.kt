/*
 * Handles a finished block request for one user by posting a blocked-state event on success and
 * then dropping that user's cached info.
 */
package com.ralrofen.module_center.morestory

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.EventBusHelper

internal class BlockCommentSuccess(
    private val userId: String
) : (BooleanEntity) -> Unit {

    override fun invoke(it: BooleanEntity) {
        if (it.result) {
            EventBusHelper.post(UpdateUserStateEvent(userId, isBlocked = 1))
        }
        // This runs even when result is false, so the cached info is dropped either way.
        UserManager.getInstance().removeUserInfo(userId)
    }
}

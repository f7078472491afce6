/*
 * Handles the server's answer to a block request.
 */
package com.ralrofen.blog.ui.detail

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.EventBusHelper

class BlockUserSuccessCallback(
    private val userId: String,
    private val activity: BlogDetailActivity,
) : (BooleanEntity) -> Unit {
    override fun invoke(p1: BooleanEntity) {
        // The blocked state is broadcast to other screens only when the server reports success.
        // The reply cleanup and the removal below run in either case.
        if (p1.result) {
            EventBusHelper.post(
                UpdateUserStateEvent(
                    userId,
                    blocked = 1
                )
            )
        }

        // Drop a pending reply addressed to the blocked user
        if (userId == activity.parentCommentUserId) {
            activity.etComment.text.clear()
            activity.tvPost.isEnabled = false
        }

        // Removes the stored info for this user from the UserManager singleton.
        UserManager.getInstance().removeUserInfo(userId)
    }
}

package com.ralrofen.common.data.entity

import com.ralrofen.common.manager.UserManager
import java.io.Serializable

/**
 * A reply to a moment comment ([atCommentId]). [contentPending] is the replier's text while it
 * waits for review.
 */
data class MomentReplyEntity(
    var commentId: String = "",
    var atCommentId: String = "",
    var userId: String = "",
    var username: String = "",
    var avatar: String = "",
    var avatarThumb: String = "",
    var commentContent: String = "",
    var contentPending: String = "",
    var hidden: Int = 0,
    var hiddenGender: Int = 0,
) : Serializable {
    fun isSelf(): Boolean = userId.isNotEmpty() && userId == UserManager.getInstance().user?.userId

    fun needHidden(): Boolean = !isSelf() &&
            (hidden == 1 || (hiddenGender != 0 && UserManager.getInstance().user?.gender == hiddenGender))
}

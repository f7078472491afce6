package com.ralrofen.common.data.entity

import com.ralrofen.common.manager.UserManager
import java.io.Serializable

/**
 * A reply to a blog comment: [parentId] is the comment it answers (a comment or another reply),
 * [parentUsername] that one's author. [contentPending] awaits review and is shown when [content]
 * is empty.
 */
data class BlogReplyEntity(
    var commentId: String = "",
    var parentId: String = "",
    var parentUsername: String = "",
    var userId: String = "",
    var username: String = "",
    var avatar: String = "",
    var avatarThumb: String = "",
    var content: String = "",
    var contentPending: String = "",
    var membership: Int = 0,
    /** Seconds. */
    var created: Int = 0,
    var hidden: Int = 0,
    var hiddenGender: Int = 0,
) : Serializable {

    fun isSelf(): Boolean = userId.isNotEmpty() && userId == UserManager.getInstance().user?.userId

    fun needHidden(): Boolean = !isSelf() &&
            (hidden == 1 || (hiddenGender != 0 && UserManager.getInstance().user?.gender == hiddenGender))
}

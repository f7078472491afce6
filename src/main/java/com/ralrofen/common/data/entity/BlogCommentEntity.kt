package com.ralrofen.common.data.entity

import com.ralrofen.common.manager.UserManager
import java.io.Serializable

/** A comment on a blog post; [contentPending] awaits review and is shown instead of [content]. */
data class BlogCommentEntity(
    var commentId: String = "",
    var userId: String = "",
    var username: String = "",
    var avatar: String = "",
    var avatarThumb: String = "",
    var content: String = "",
    var contentPending: String = "",
    var replyCnt: Int = 0,
    var hidden: Int = 0,
    var hiddenGender: Int = 0,
) : Serializable {
    var blogId: String = ""
    var membership: Int = 0
    /** Seconds. */
    var created: Int = 0
    /** The replies loaded so far (newest posted first); [currentReplyPage] is the next page to load. */
    var replies: MutableList<BlogReplyEntity> = mutableListOf()
    var currentReplyPage: Int = 1
    /** Local: replies are being loaded. */
    var isLoading: Boolean = false


    fun isSelf(): Boolean = userId.isNotEmpty() && userId == UserManager.getInstance().user?.userId

    fun needHidden(): Boolean = !isSelf() &&
            (hidden == 1 || (hiddenGender != 0 && UserManager.getInstance().user?.gender == hiddenGender))
}

/*
 * A reply to a fun-event comment, plus a page of them; the author and privacy fields decide
 * whether the signed-in user sees it as their own or hidden.
 */
package com.ralrofen.common.data.entity

import com.ralrofen.common.manager.UserManager
import java.io.Serializable

/** A reply to a fun event's comment [parentId]. */
data class CompanionCommentReplyEntity(
    var content: String = "",
    var replyId: String = "",
    var companionId: String = "",
    var commentId: String = "",
) : Serializable {
    var parentId: String = ""
    var userId: String = ""
    var username: String = ""
    var avatar: String = ""
    var avatarThumb: String = ""
    var membership: Int = 0
    /** Seconds. */
    var created: Int = 0
    var hidden: Int = 0
    var hiddenGender: Int = 0
    /**
     * An empty userId never counts as yours, even when no one is signed in.
     */
    val isSelf: Boolean get() = userId.isNotEmpty() && userId == UserManager.getInstance().user?.userId

    /**
     * Your own replies are never hidden; hidden == 1 hides from everyone else, and hiddenGender
     * only from users of that gender.
     */
    fun needHidden(): Boolean = !isSelf &&
            (hidden == 1 || (hiddenGender != 0 && UserManager.getInstance().user?.gender == hiddenGender))
}

/** A page of replies. */
data class CompanionCommentReplyListEntity(var list: List<CompanionCommentReplyEntity> = emptyList()) : Serializable

package com.ralrofen.common.data.entity

import com.ralrofen.common.manager.UserManager
import java.io.Serializable

/** A comment on a moment (timeline) post. */
data class TimeLineCommentEntity(
    var id: String = "",
    var userId: String = "",
    var content: String = "",
    var created: Long = 0L,
    var commentId: String = "",
    var commentContent: String = "",
    var username: String = "",
    var avatar: String = "",
    var avatarThumb: String = "",
    var age: Int = 0,
    var location: LocationEntity = LocationEntity(),
    var timelineId: String = "",
    /** Set on a reply: the comment it answers. */
    var atCommentId: String = "",
    var replies: MutableList<MomentReplyEntity> = mutableListOf(),
    /** Local: whether the replies are folded; they start folded, behind "view more". */
    var isHideReplies: Boolean? = true,
    /** 1 when the commenter hides the profile; [hiddenGender] hides it from that gender only. */
    var hidden: Int = 0,
    var hiddenGender: Int = 0,
    /** 1 when the signed-in user blocked the commenter. */
    var blocked: Int = 0,
) : Serializable {
    val isBlocked: Boolean get() = blocked == 1

    fun isSelf(): Boolean = userId.isNotEmpty() && userId == UserManager.getInstance().user?.userId

    fun needHidden(): Boolean = !isSelf() &&
            (hidden == 1 || (hiddenGender != 0 && UserManager.getInstance().user?.gender == hiddenGender))
}

package com.ralrofen.common.data.entity

import com.ralrofen.common.manager.UserManager
import java.io.Serializable

/** A comment on a fun event; [replies] are the ones loaded so far, [replyCnt] all of them. */
data class CompanionCommentEntity(
    var content: String = "",
    var commentId: String = "",
    var companionId: String = "",
) : Serializable {
    var userId: String = ""
    var username: String = ""
    var avatar: String = ""
    var avatarThumb: String = ""
    var membership: Int = 0
    /** Seconds. */
    var created: Int = 0
    var hidden: Int = 0
    var hiddenGender: Int = 0
    var replyCnt: Int = 0
    var replies: MutableList<CompanionCommentReplyEntity> = mutableListOf()
    /** Local: replies are being loaded. */
    var loading: Boolean = false
    val isLoading: Boolean get() = loading
    val isSelf: Boolean get() = userId.isNotEmpty() && userId == UserManager.getInstance().user?.userId

    fun needHidden(): Boolean = !isSelf &&
            (hidden == 1 || (hiddenGender != 0 && UserManager.getInstance().user?.gender == hiddenGender))
}

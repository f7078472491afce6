package com.ralrofen.common.data.entity

import java.io.Serializable

/** A comment on a user's profile; [commentStatus] 2 = hidden by the profile's owner. */
data class ProfileCommentEntity(
    var commentId: String = "",
    var userId: String = "",
    var username: String = "",
    var avatar: String = "",
    var age: Int = 0,
    var gender: Int = 0,
    var text: String = "",
    var commentStatus: Int = 0,
    /** 1 when the viewer blocked the commenter. */
    var blocked: Int = 0,
    var blockedMe: Int = 0,
    var support: Int = 0,
    var created: Long = 0L,
) : Serializable {
    val isBlocked: Boolean get() = blocked == 1
    val isBlockedMe: Boolean get() = blockedMe == 1
    val isSupport: Boolean get() = support == 1
    /** True for the signed-in user's own comment. */
    val isSelf: Boolean get() = userId == com.ralrofen.common.manager.UserManager.getInstance().user?.userId
}

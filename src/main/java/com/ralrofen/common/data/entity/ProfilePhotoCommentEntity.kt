package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * A comment on a profile photo. [commentStatus] ("1" shown, "2" hidden) mirrors [hiddenByPid],
 * set when the photo's owner hides the comment from others.
 */
data class ProfilePhotoCommentEntity(
    var commentId: String = "",
    var attachId: String = "",
    var userId: String = "",
    var username: String = "",
    var avatar: String = "",
    var commentContent: String = "",
    var commentStatus: String = "1",
    var hiddenByPid: Int = 1,
    /** 1 when the viewer blocked the commenter. */
    var blocked: Int = 0,
    var created: Long = 0L,
) : Serializable

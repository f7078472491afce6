package com.ralrofen.common.event

/** A comment was added to a profile photo; photoCommentCnt is the photo's new count. */
data class NewProfilePhotoCommentEvent(
    var userId: String = "",
    var attachId: String = "",
    var photoCommentCnt: Int = 0
)

/*
 * Every field has a default, so an instance can be built with no arguments.
 */
package com.ralrofen.common.event

data class DeleteProfilePhotoCommentEvent(
    var userId: String = "",
    var attachId: String = "",
    var photoCommentCnt: Int = 0
)

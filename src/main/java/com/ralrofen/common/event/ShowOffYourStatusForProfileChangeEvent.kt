package com.ralrofen.common.event

import com.ralrofen.common.data.entity.ProfilePhotoCommentEntity

/** The comments on photo [attachId] changed: [commentCnt] of them, the loaded ones in [comments]. */
class ShowOffYourStatusForProfileChangeEvent {
    var attachId: String = ""
    var commentCnt: Int = 0
    var comments: MutableList<ProfilePhotoCommentEntity> = mutableListOf()
}

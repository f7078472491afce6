package com.ralrofen.common.data.entity

import java.io.Serializable

/** What the full-screen preview of luxury photos with captions shows and updates. */
data class PreviewCaptionEntity(
    var timeLineBlogId: String = "",
    var captionWithPictureUrls: MutableList<LuxyCaptionWithPicture> = mutableListOf(),
    /** 1 when the signed-in user liked the post. */
    var liked: Int = 0,
    var userId: String = "",
    var likeCnt: Int = 0,
    var commentCnt: Int = 0,
) : Serializable

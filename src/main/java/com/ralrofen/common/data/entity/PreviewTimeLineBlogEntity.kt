package com.ralrofen.common.data.entity

import java.io.Serializable

/** What the full-screen photo preview of a moment or blog post shows and updates. */
data class PreviewTimeLineBlogEntity(
    var timeLineBlogId: String = "",
    var blogMomentsPictureUrls: List<String> = emptyList(),
    /** 1 when the signed-in user liked the post. */
    var liked: Int = 0,
    var userId: String = "",
    var likeCnt: Int = 0,
    var commentCnt: Int = 0,
) : Serializable

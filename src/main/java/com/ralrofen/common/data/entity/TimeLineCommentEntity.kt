package com.ralrofen.common.data.entity

import java.io.Serializable

/** A comment on a moment (timeline) post. */
data class TimeLineCommentEntity(
    var id: String = "",
    var userId: String = "",
    var content: String = "",
    var created: Long = 0L,
) : Serializable

package com.ralrofen.common.data.entity

import java.io.Serializable

/** A topic a valuable idea is filed under. */
data class ValuableIdeaTypes(var id: String = "", var descr: String? = null) : Serializable

/** A valuable idea sent by the user: [status] 0 pending review, 1 approved, 2 rejected. */
data class ValuableIdeaEntity(
    var ideaId: String = "",
    var typeId: String = "",
    var typeName: String = "",
    var content: String = "",
    var tipLink: String = "",
    var pictures: List<AttachmentEntity> = emptyList(),
    var status: Int = 0,
    var created: Long = 0,
    var comments: MutableList<ValuableIdeaComment> = mutableListOf(),
) : Serializable

/** A comment on a valuable idea. */
data class ValuableIdeaComment(var commentId: String = "", var comment: String = "") : Serializable

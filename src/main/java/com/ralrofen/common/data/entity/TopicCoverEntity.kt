package com.ralrofen.common.data.entity

import com.ralrofen.common.R
import java.io.Serializable

/**
 * A topic room cover: served ones carry coverId + coverUrl, bundled ones a coverResource.
 * coverSelect marks the cover picked in the create dialog.
 */
data class TopicCoverEntity(
    var coverId: String = "",
    var coverUrl: String = "",
    var coverResource: Int = R.drawable.icon_topic_cover_1,
    var isSelected: Boolean = false,
) : Serializable {
    var coverSelect: Boolean = isSelected
}

package com.ralrofen.moment.entity

import com.ralrofen.common.data.entity.TagEntity
import java.io.Serializable

/**
 * A moment waiting to be posted by PostMomentService: text, local photo paths and hashtags, or a
 * poll ([voteContentList] with [pollLength] seconds). [state] 1 uploading, 2 posted, 3 failed;
 * [progress] 0-100. Two caches are the same upload when their [momentId] matches.
 */
class CacheMoment(
    val momentId: Long = System.currentTimeMillis(),
    val textContent: String = "",
    val photoPath: MutableList<String> = mutableListOf(),
    val hashTags: MutableList<TagEntity> = mutableListOf(),
    val voteContentList: MutableList<String> = mutableListOf(),
    val pollLength: Long = 0L,
) : Serializable {
    var progress: Int = 0
    var state: Int = 1

    override fun equals(other: Any?): Boolean = other is CacheMoment && other.momentId == momentId

    override fun hashCode(): Int = momentId.hashCode()
}

/*
 * Holds a blog draft's text, media paths, hashtag, poll options and upload progress and state;
 * being Serializable lets it pass whole between components.
 */
package com.ralrofen.blog.entity

import java.io.Serializable

data class CacheBlog(
    var attachId: String = "",
    var blogId: String = "",
    var localId: Long = 0,
    var content: String = "",
    var title: String = "",
    var youtubeUrl: String = "",
    var photoPath: MutableList<String> = mutableListOf(),
    var hashTagId: String = "",
    var progress: Int = 0,
    var state: Int = 0,
    var pollOptions: String = "",
) : Serializable {
    /**
     * True if title or content has text; photos alone give false.
     */
    fun isEnable() = content.isNotEmpty() || title.isNotEmpty()
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as CacheBlog
        // Ignores progress, state, ids other than localId, youtubeUrl and pollOptions.
        return localId == other.localId && title == other.title && content == other.content && photoPath == other.photoPath && hashTagId == other.hashTagId
    }

    override fun hashCode(): Int {
        // Same five fields as equals, so equal drafts hash equally.
        var result = localId.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + content.hashCode()
        result = 31 * result + photoPath.hashCode()
        result = 31 * result + hashTagId.hashCode()
        return result
    }
}

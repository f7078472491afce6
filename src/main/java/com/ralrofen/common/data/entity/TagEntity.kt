package com.ralrofen.common.data.entity

import java.io.Serializable

/** A hashtag attached to a post: [descr] is its text as written in the post, e.g. "#travel". */
data class TagEntity(
    var id: String = "",
    var descr: String = "",
) : Serializable {
    /** Local: where the tag text sits in the text being written. */
    var start: Int = 0
    var end: Int = 0

    /** The tag's text as it goes into a post. */
    val tagContent: String get() = descr
}

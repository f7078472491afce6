package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * A file attached to a moment: [type] 1 image, 3 gif; a video attachment carries [video] and its
 * poster [cover]. [hashtags] are the captions placed on a luxury photo.
 */
data class AttachmentEntity(
    var id: String = "",
    var url: String = "",
    var type: Int = 1,
    var width: Int = 0,
    var height: Int = 0,
    var cropInfo: String = "",
    var video: AttachmentVideoEntity? = null,
    var cover: AttachmentCoverEntity? = null,
    var hashtags: MutableList<LuxyCaption>? = null,
    /** Review state; 1 = approved (others see only approved ones). */
    var status: Int = 1,
) : Serializable

/** The video of an attachment; [duration] in seconds. [type] 3 marks a gif-like clip. */
data class AttachmentVideoEntity(
    var url: String = "",
    var type: Int = 0,
    var duration: Long = 0L,
) : Serializable {
    @get:JvmName("showDuration")
    val isShowDuration: Boolean get() = duration > 0

    fun isShowDuration(): Boolean = duration > 0

    /** "m:ss", e.g. 75 seconds gives "1:15". */
    @get:JvmName("reformatDurationText")
    val reformatDuration: String get() = getReformatDuration()

    fun getReformatDuration(): String = "%d:%02d".format(duration / 60, duration % 60)
}

/** The poster frame of a video attachment. */
data class AttachmentCoverEntity(
    var url: String = "",
    var width: Int = 0,
    var height: Int = 0,
) : Serializable

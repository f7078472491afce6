package com.ralrofen.common.data.entity

data class ProfileVideoEntity(
    var mediaFileUrl: String = "",
    var mediaThumbnailFileUrl: String = "",
    /** The video's attachment id on the server (deleteProfileVideo takes it). */
    var attachId: String = "",
    var id: String = "",
    var coverAttachId: String = "",
    /** The video's address; defaults to [mediaFileUrl]. */
    var url: String = mediaFileUrl,
    /** The cover image's address; defaults to [mediaThumbnailFileUrl]. */
    var coverUrl: String = mediaThumbnailFileUrl,
    var cover: String = "",
    /** Seconds (0 = unknown). */
    var duration: Long = 0L,
) : java.io.Serializable {
    @get:JvmName("showDuration")
    val isShowDuration: Boolean get() = duration > 0

    /** "m:ss", e.g. 75 seconds gives "1:15". */
    @get:JvmName("reformatDurationText")
    val reformatDuration: String get() = getReformatDuration()

    fun getReformatDuration(): String = "%d:%02d".format(duration / 60, duration % 60)
}

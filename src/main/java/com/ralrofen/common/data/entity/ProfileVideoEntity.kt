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
)

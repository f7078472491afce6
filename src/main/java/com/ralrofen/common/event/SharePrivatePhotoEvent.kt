package com.ralrofen.common.event

/** My private album was shared with, or unshared from, [userId]. */
data class SharePrivatePhotoEvent(
    val hadSharePrivatePhoto: SharePrivatePhoto,
    val userId: String,
)

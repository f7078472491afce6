package com.ralrofen.common.event

/** The photo browser opened for content [contentId] was left on photo [photoIndex]. */
data class PhotosNumberEvent(
    var contentId: String = "",
    var userId: String = "",
    var photoIndex: Int = 0,
)

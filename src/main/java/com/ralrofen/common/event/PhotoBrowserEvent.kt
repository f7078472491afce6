package com.ralrofen.common.event

/**
 * From the photo browser to the profile it was opened from: the private album request state
 * (when not null) and the photo index the user was last on.
 */
class PhotoBrowserEvent(
    val userId: String,
    val requestPrivateAlbumAccess: Int? = null,
    currentIndex: Int = 0,
) {
    val index: Int = currentIndex
}

/*
 * Carries a list of selected gallery photos and their type; the other fields have defaults.
 */
package com.ralrofen.common.event

import com.ralrofen.common.widget.gallery.GalleryModel

data class SelectedMutablePhotoEvent(
    var photos: List<GalleryModel>,
    var photoType: Int,
    var about: String? = null,
    var isUpdatePhoto: Boolean = false,
    var openFrom: String = "",
    var customAlbumId: Int = -1,
)

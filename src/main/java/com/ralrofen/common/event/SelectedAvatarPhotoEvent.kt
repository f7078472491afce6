package com.ralrofen.common.event

import com.ralrofen.common.widget.gallery.GalleryModel

/** A photo was picked to become the new avatar. */
class SelectedAvatarPhotoEvent(val photo: GalleryModel)

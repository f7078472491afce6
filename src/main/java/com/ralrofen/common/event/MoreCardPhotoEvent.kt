package com.ralrofen.common.event

import com.ralrofen.common.data.entity.PhotoEntity

/** The card gallery's choice: the photo and its position in the gallery list. */
data class MoreCardPhotoEvent(val photoEntity: PhotoEntity, val photoPosition: Int)

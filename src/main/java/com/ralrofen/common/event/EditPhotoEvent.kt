package com.ralrofen.common.event

import com.ralrofen.common.data.entity.PhotoEntity

/** Posted after a photo was edited; photoEntity is the changed photo. */
data class EditPhotoEvent(val photoEntity: PhotoEntity)

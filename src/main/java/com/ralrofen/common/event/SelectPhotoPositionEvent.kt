package com.ralrofen.common.event

import com.ralrofen.common.data.entity.PhotoEntity

/** A greeting-card photo slot was (de)selected; isSelect is the selected index, -1 for none. */
data class SelectPhotoPositionEvent(val photoEntity: PhotoEntity, val isSelect: Int)

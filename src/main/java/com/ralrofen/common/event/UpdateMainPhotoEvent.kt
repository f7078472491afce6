package com.ralrofen.common.event

import com.ralrofen.common.data.entity.PhotoEntity

/** The avatar changed: [allPhoto] in their new order, the one shown at [defaultPosition]. */
class UpdateMainPhotoEvent(
    val allPhoto: List<PhotoEntity>,
    val isNeedDeleAvatar: Boolean,
    val defaultPosition: Int,
)

package com.ralrofen.common.event

import com.ralrofen.common.data.entity.PhotoEntity

/** One photo was uploaded to album [type] (custom album [albumId], -1 = none). */
data class PhotoUploadSuccessEvent(
    val photo: PhotoEntity,
    val type: Int,
    val albumId: Int = -1,
) {
    val photoType: Int get() = type
}

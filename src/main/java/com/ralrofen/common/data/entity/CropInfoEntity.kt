package com.ralrofen.common.data.entity

/**
 * The part of a photo shown as the avatar: a region [imageWidth] x [imageHeight] whose top-left
 * corner is at ([left], [top]) in the photo, in pixels, as the server sends them (text). Empty =
 * the whole photo.
 */
data class CropInfoEntity(
    var imageHeight: String? = "",
    var imageWidth: String? = "",
    var left: String? = "",
    var top: String? = "",
)

package com.ralrofen.common.data.entity

/** A dating-gallery photo shown as a special card in spark: the photo's id and address. */
data class DatingGalleryCardEntity(
    var photoId: String = "",
    var src: String = "",
)

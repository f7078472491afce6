package com.ralrofen.common.data.entity

/** A dating gallery picture: [likeCnt] likes, [voted] 1 when the user liked it. */
data class PictureEntity(
    var photoId: String = "",
    var src: String = "",
    var likeCnt: Int = 0,
    var voted: Int = 0,
)

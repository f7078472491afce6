package com.ralrofen.common.data.entity

import java.io.Serializable

/** Instagram's media list as its sign-in page hands it back: posts, a carousel's posts under children. */
data class InsPhotoInfoEntity(
    var data: List<InsMediaEntity> = emptyList(),
) : Serializable

data class InsMediaEntity(
    var id: String = "",
    var media_url: String = "",
    var children: InsMediaChildren = InsMediaChildren(),
) : Serializable

data class InsMediaChildren(
    var data: List<InsMediaEntity> = emptyList(),
) : Serializable

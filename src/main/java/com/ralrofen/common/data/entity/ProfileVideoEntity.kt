package com.ralrofen.common.data.entity

data class ProfileVideoEntity(
    var mediaFileUrl: String = "",
    var mediaThumbnailFileUrl: String = "",
)

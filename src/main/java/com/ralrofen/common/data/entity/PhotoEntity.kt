package com.ralrofen.common.data.entity

import java.io.Serializable

data class PhotoEntity(
    var id: String = "",
    var url: String = "",
) : Serializable

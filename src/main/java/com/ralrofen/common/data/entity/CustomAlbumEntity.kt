package com.ralrofen.common.data.entity

import java.io.Serializable

/** A photo album the user made: its id, name and photos. */
data class CustomAlbumEntity(
    var id: Int = 0,
    var name: String = "",
    var photos: MutableList<PhotoEntity> = mutableListOf(),
) : Serializable

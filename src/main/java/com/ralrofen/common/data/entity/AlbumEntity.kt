package com.ralrofen.common.data.entity

/** One album of the signed-in user after a change: its photos in their order. */
data class AlbumEntity(
    var type: Int = 1,
    var photos: MutableList<PhotoEntity> = mutableListOf(),
)

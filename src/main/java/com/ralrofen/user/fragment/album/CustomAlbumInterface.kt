/*
 * Exposes the current custom album's id, name and entity, and lets callers replace it.
 */
package com.ralrofen.user.fragment.album

import com.ralrofen.common.data.entity.CustomAlbumEntity

interface CustomAlbumInterface {

    val albumId: Int

    val albumName: String

    val album: CustomAlbumEntity

    fun updateAlbum(entity: CustomAlbumEntity)
}

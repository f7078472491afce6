/*
 * Forwards the album type index and start position unchanged to the fragment, which opens the
 * photo album.
 */
package com.ralrofen.profile.fragment

/**
 * 显示相册
 */
class ShowPhotoAlbumHandler(private val fragment: ProfileFragment) : (Int, Int) -> Unit {
    override fun invoke(indexType: Int, position: Int) {
        fragment.showPhotoAlbum(indexType, position)
    }
}

/*
 * Callback that forwards each call to the fragment's private-album request.
 */
package com.ralrofen.profile.fragment

internal class PrivateAlbumAction(private val fragment: ProfileFragment)  : () -> Unit {
    override fun invoke() {
        fragment.requestPrivateAlbum()
    }

}

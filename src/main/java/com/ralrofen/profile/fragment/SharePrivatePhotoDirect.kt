/*
 * Callback handed to unHide by SharePrivatePhotoUnhideCheck; it shares the private photo.
 */
package com.ralrofen.profile.fragment

internal class SharePrivatePhotoDirect(private val fragment: ProfileFragment) : () -> Unit {
    override fun invoke() {
        fragment.doSharePrivatePhoto()
    }
}

/*
 * Callback handed to unHide by SharePrivatePhotoGate; it shares exactly as SharePrivatePhotoDirect
 * does.
 */
package com.ralrofen.profile.fragment

internal class SharePrivatePhotoFallback(private val fragment: ProfileFragment) : () -> Unit {
    override fun invoke() {
        fragment.doSharePrivatePhoto()
    }
}

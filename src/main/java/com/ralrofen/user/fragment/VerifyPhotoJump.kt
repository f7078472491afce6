package com.ralrofen.user.fragment

/**
 * Opens the add-photo flow from the verify photo section.
 */
internal class VerifyPhotoJump(private val fragment: EditProfileFragment) : () -> Unit {
    override fun invoke() {
        // Always passes 1 to jumpAddPhoto, whatever the fragment's state.
        fragment.jumpAddPhoto(1)
    }
}

/*
 * Callback with no state of its own that forwards to the fragment's invitation to post photos.
 */
package com.ralrofen.profile.fragment

/**
 * 邀请用户发布图片
 */
class InviteUserPostPhotoAction(private val fragment: ProfileFragment) : () -> Unit {
    override fun invoke() {
        fragment.inviteUserPostPhoto()
    }
}

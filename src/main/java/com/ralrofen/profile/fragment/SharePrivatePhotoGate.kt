/*
 * Entry point for sharing the private photo. A blocked profile is unblocked first, and
 * SharePrivatePhotoUnhideCheck runs afterwards. A profile hidden from this user is unhidden, and
 * only then is the photo shared.
 */
package com.ralrofen.profile.fragment

import com.ralrofen.common.manager.UserManager

internal class SharePrivatePhotoGate(private val fragment: ProfileFragment) : () -> Unit {
    override fun invoke() {
        if (fragment.userEntity?.isBlocked == true) {
            fragment.unblock(SharePrivatePhotoUnhideCheck(fragment))
            return
        }
        // userEntity must be non-null here. A null signed-in user counts as not hidden.
        val needUnhide = UserManager.getInstance().user?.isHideProfileForUser(fragment.userEntity!!) == true
        if (needUnhide) {
            fragment.unHide(true, SharePrivatePhotoFallback(fragment))
        } else {
            fragment.doSharePrivatePhoto()
        }
    }
}

/*
 * Runs after the unblock step in SharePrivatePhotoGate. It unhides the profile first if it is
 * still hidden from this user, and otherwise shares at once.
 */
package com.ralrofen.profile.fragment

import com.ralrofen.common.manager.UserManager

internal class SharePrivatePhotoUnhideCheck(private val fragment: ProfileFragment) : () -> Unit {
    override fun invoke() {
        // userEntity must be non-null. A null signed-in user skips the unhide step.
        val hide = UserManager.getInstance().user?.isHideProfileForUser(fragment.userEntity!!) == true
        if (hide) {
            fragment.unHide(true, SharePrivatePhotoDirect(fragment))
        } else {
            fragment.doSharePrivatePhoto()
        }
    }
}

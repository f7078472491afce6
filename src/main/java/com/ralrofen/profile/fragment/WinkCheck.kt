/*
 * Guards sending a wink. The signed-in user needs at least one photo, and the profile must allow
 * winks. Only then does winkNeedVerify run, with WinkVerifiedCallback as its continuation.
 */
package com.ralrofen.profile.fragment

import com.ralrofen.common.action.winkNeedVerify
import com.ralrofen.common.manager.UserManager

internal class WinkCheck(private val fragment: ProfileFragment) : () -> Unit {
    override fun invoke() {
        val self = UserManager.getInstance().user
        // A null signed-in user or a null photo list also shows the upload tip.
        if (self?.photos.isNullOrEmpty()) {
            fragment.showUploadYourBestPhotoTip()
            return
        }
        val entity = fragment.userEntity
        // A missing profile is treated like one that cannot receive winks.
        if (entity == null || !entity.isCanSendWink) {
            fragment.showWinkUpgradeDialog()
        } else {
            winkNeedVerify(fragment.context, true, WinkVerifiedCallback(fragment))
        }
    }
}

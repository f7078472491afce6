/*
 * Handles a hide-from-search toggle on the profile. A non-gold user trying to hide a currently
 * visible profile is sent to the upgrade flow with GoUpgradeCallback. Every other case asks in a
 * dialog whose confirm button runs HideFromSearchToggle.
 */
package com.ralrofen.profile.fragment

import com.ralrofen.common.R
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.extend.string

/**
 * 举报或者屏蔽
 */
internal class BlockOrReportUpgradeAlert(private val fragment: ProfileFragment) : () -> Unit {
    override fun invoke() {
        val self = UserManager.getInstance().user
        // Non-gold users must upgrade before hiding from search
        if (self?.isGold == false && fragment.userEntity?.isHideFromSearch == false) {
            goUpgrade(
                callback = GoUpgradeCallback
            )
        } else {
            // Also reached when the signed-in user or the hidden flag is null, because the ==
            // false checks fail for null. A null flag then shows the hide prompt, not the unhide
            // one.
            CustomAlertDialog(
                fragment.requireContext(),
                message = if (fragment.userEntity?.isHideFromSearch == true) string(R.string.un_hide_from_search_q) else string(R.string.hide_from_search_q),
                cancel = string(R.string.label_cancel),
                confirm = string(R.string.label_YES),
                cancelColor = R.color.color_999999,
                confirmColor = R.color.key_theme,
                onConfirmClickListener = HideFromSearchToggle(fragment)
            ).show()
        }
    }
}

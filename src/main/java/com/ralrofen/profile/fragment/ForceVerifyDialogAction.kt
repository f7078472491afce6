package com.ralrofen.profile.fragment

import androidx.fragment.app.FragmentActivity

import com.ralrofen.common.manager.ForceVerifyManager

/**
 * Needs a FragmentActivity rather than a plain Context for the verify dialog.
 */
internal class ForceVerifyDialogAction(private val activity: FragmentActivity)  : () -> Unit {
    override fun invoke() {
        ForceVerifyManager.getInstance().showVerifyDialogOrGuideline(activity)
    }
}

/*
 * Opens the phone browser on a fixed home page address when invoked, using the given privacy
 * activity as context.
 */
package com.ralrofen.setting.activity

import com.ralrofen.common.router.jumpPhoneBrowser

internal class HomepageAction(private val activity: PrivacySafeGuarderActivity) : () -> Unit {

    override fun invoke() {
        jumpPhoneBrowser(
            activity,
            "https://www.app-site.example/"
        )
    }
}

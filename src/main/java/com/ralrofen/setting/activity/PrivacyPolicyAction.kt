/*
 * Opens the privacy policy page in the phone browser when invoked. The address is a fixed site
 * prefix followed by a string resource, and a localized page label is passed as well.
 */
package com.ralrofen.setting.activity

import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.libs.extend.string

internal class PrivacyPolicyAction(private val activity: PrivacySafeGuarderActivity) : () -> Unit {

    override fun invoke() {
        jumpPhoneBrowser(
            activity,
            "https://www.app-site.example/${string(com.ralrofen.common.R.string.privacyPolicy_url)}",
            string(com.ralrofen.common.R.string.label_privacy_policy)
        )
    }
}

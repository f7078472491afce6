/*
 * Opens the service agreement page in the phone browser when invoked. The address is a fixed site
 * prefix joined with a string resource, and a localized title is passed along.
 */
package com.ralrofen.setting.activity

import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.libs.extend.string

internal class ServiceAgreementAction(private val activity: PrivacySafeGuarderActivity) : () -> Unit {

    override fun invoke() {
        jumpPhoneBrowser(
            activity,
            "https://www.app-site.example/${string(com.ralrofen.common.R.string.serviceAgreement_url)}",
            string(com.ralrofen.common.R.string.label_service_agreement)
        )
    }
}

/*
 * Opens the service agreement page in the phone browser, building its address from a fixed base
 * plus a resource path and titling it with the agreement label.
 */
package com.ralrofen.moment.ui.add

import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.libs.extend.string

internal class AgreementJumpAction(private val activity: AddLuxuryActivity) : () -> Unit {
    override fun invoke() {
        jumpPhoneBrowser(
            activity,
            "https://www.service.example/${
                string(com.ralrofen.common.R.string.serviceAgreement_url)
            }",
            string(com.ralrofen.common.R.string.label_service_agreement)
        )
    }

}

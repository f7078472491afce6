/*
 * Opens the service agreement in the phone browser, using a fixed site prefix plus a path from a
 * string resource, titled by the label resource.
 */
package com.ralrofen.moment.ui.add

import com.ralrofen.common.R
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.libs.extend.string

internal class AgreementClick(private val activity:AddMomentActivity):()->Unit{
    override fun invoke() {
        jumpPhoneBrowser(
            activity,
            "https://www.moment-app.example/${string(R.string.serviceAgreement_url)}",
            string(R.string.label_service_agreement)
        )
    }
}

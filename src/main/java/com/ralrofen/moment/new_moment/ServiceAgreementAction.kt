package com.ralrofen.moment.new_moment

import android.content.Context
import com.ralrofen.common.R
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.libs.extend.string

/**
 * Action invoked when the user taps the "Service Agreement" link.
 *
 * Opens the localized agreement URL in the phone browser using the
 * activity as context.
 */
internal class ServiceAgreementAction(
    private val activity: AddMomentActivity2
) : () -> Unit {
    override fun invoke() {
        // The resource holds only the part after the host's trailing slash, so it must not start
        // with one.
        jumpPhoneBrowser(
            activity, "https://www.app.example/${string(R.string.serviceAgreement_url)}",
            string(R.string.label_service_agreement)
        )
    }
}

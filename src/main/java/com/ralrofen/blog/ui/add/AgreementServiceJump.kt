/*
 * Click action for the agreement text that opens the service agreement page in the phone browser,
 * built from a fixed site base plus a localized path.
 */
package com.ralrofen.blog.ui.add

import com.ralrofen.common.R
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.libs.extend.string

class AgreementServiceJump(private val activity: AddBlogActivity) : () -> Unit {
    override fun invoke() {
        jumpPhoneBrowser(
            activity,
            "https://www.blogsite.example/" + string(R.string.serviceAgreement_url),
            string(R.string.label_service_agreement)
        )
    }
}

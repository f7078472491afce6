/*
 * Adds four pieces of text in order: the agree text, the service agreement, the joining word and
 * the privacy policy. Only the two links get [color], bold and a click action bound to the
 * activity.
 */
package com.ralrofen.setting.activity

import com.ralrofen.common.util.DslSpannableStringBuilder
import com.ralrofen.libs.extend.string

/** The Privacy SafeGuarder's closing line: the service agreement and privacy policy as links in [color]. */
internal class ServiceAgreementSpanBuilder(
    private val color: Int,
    private val activity: PrivacySafeGuarderActivity
) : (DslSpannableStringBuilder) -> Unit {

    override fun invoke(builder: DslSpannableStringBuilder) {
        builder.addText(string(com.ralrofen.common.R.string.label_safe_guader_agree), true)
        builder.addText(string(com.ralrofen.common.R.string.label_service_agreement), true) {
            config(this@ServiceAgreementSpanBuilder.color, isBold = true, onClick = ServiceAgreementAction(activity))
        }
        builder.addText(string(com.ralrofen.common.R.string.label_safe_guader_and), true)
        // The privacy policy piece is the only one added without the second true argument.
        builder.addText(string(com.ralrofen.common.R.string.label_privacy_policy)) {
            config(this@ServiceAgreementSpanBuilder.color, isBold = true, onClick = PrivacyPolicyAction(activity))
        }
    }
}

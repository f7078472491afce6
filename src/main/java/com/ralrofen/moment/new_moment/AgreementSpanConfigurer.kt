package com.ralrofen.moment.new_moment

import com.ralrofen.common.util.MasonSpanBuilder

/**
 * `MasonSpanBuilder` configurer that styles the "service agreement" link.
 *
 * Tints the range with the supplied [color] and routes taps through
 * [ServiceAgreementAction].
 */
internal class AgreementSpanConfigurer(
    private val color: Int,
    private val activity: AddMomentActivity2
) : (MasonSpanBuilder) -> Unit {
    override fun invoke(builder: MasonSpanBuilder) {
        // Underline is off, so color alone marks the link, and taps open the agreement through
        // ServiceAgreementAction.
        builder.config(
            color = color, clickable = true, underline = false,
            onClick = ServiceAgreementAction(activity)
        )
    }
}

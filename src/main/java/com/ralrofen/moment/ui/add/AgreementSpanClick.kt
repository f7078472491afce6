package com.ralrofen.moment.ui.add

import com.ralrofen.common.util.DslSpanBuilder

/** The service agreement's part of the older post screen's note: bold in [color], a tap opens it ([AgreementClick]). */
internal class AgreementSpanClick(private val color: Int, private val activity: AddMomentActivity) : (DslSpanBuilder) -> Unit {
    override fun invoke(span: DslSpanBuilder) {
        span.config(color, isBold = true, onClick = AgreementClick(activity))
    }
}

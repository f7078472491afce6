/*
 * Styles one span with the theme text color and an empty click handler, resolving the color
 * through the given fragment.
 */
package com.ralrofen.discover.fragment

import com.ralrofen.common.util.DslSpanBuilder
import com.ralrofen.libs.extend.color

internal class ResetColorLambda(private val fragment_: PremiumSearchFragment) :
    (DslSpanBuilder) -> Unit {
    override fun invoke(builder: DslSpanBuilder) {
        builder.config(
            fragment_.color(com.ralrofen.common.R.color.text_theme), onClick = {}
        )
    }
}

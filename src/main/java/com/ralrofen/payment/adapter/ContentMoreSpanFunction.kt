package com.ralrofen.payment.adapter

import com.ralrofen.common.router.go
import com.ralrofen.common.util.DslSpannableStringBuilder
import com.ralrofen.libs.extend.string

/** The banner's "more features" text: "click here" in [color] opens the perks page, then "to find". */
class ContentMoreSpanFunction(private val themeColor: Int) : (DslSpannableStringBuilder) -> Unit {
    override fun invoke(builder: DslSpannableStringBuilder) {
        builder.addText(string(com.ralrofen.common.R.string.label_banner_click_here), true) {
            config(themeColor, true, false) { go("/user/AuthorityForNotGold") }
        }
        builder.addText(string(com.ralrofen.common.R.string.label_banner_to_find), true)
    }
}

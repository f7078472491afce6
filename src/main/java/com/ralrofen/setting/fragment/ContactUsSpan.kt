package com.ralrofen.setting.fragment

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.ralrofen.common.router.go

/**
 * The "contact us" link of the phone-number screens: opens the feedback screen, underlined.
 */
class ContactUsSpan : ClickableSpan() {
    override fun onClick(widget: View) {
        go("/setting/feedback")
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = true
    }
}

/*
 * Builds the privacy safeguard screen. The toolbar is set up before the text, and tapping the
 * toolbar scrolls the page back to the top. The first paragraph is formatted with the app name,
 * the second paragraph is hidden, and the third gets styled text from ServiceAgreementSpanBuilder.
 */
package com.ralrofen.setting.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.widget.ScrollView
import android.widget.TextView
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.setting.R

@Route(path = "/setting/privacy_safe_guarder")
class PrivacySafeGuarderActivity : BaseActivity() {
    private val tvContentOne: TextView by bind(R.id.tvContentOne)
    private val tvContentTwo: TextView by bind(R.id.tvContentTwo)
    private val tvContentThree: TextView by bind(R.id.tvContentThree)
    private val svRoot: ScrollView by bind(R.id.sv_root)

    override fun getLayoutId(): Int {
        return R.layout.activity_privacy_safe_guarder
    }

    override fun initView() {
        initToolbar()
        initText()
    }

    private fun initText() {
        // The content resource is a format string, and the app name resource is passed as its
        // single argument.
        tvContentOne.text = string(
            com.ralrofen.common.R.string.label_safe_guader_content_one,
            string(com.ralrofen.common.R.string.app_name)
        )
        tvContentTwo.gone()
        initServiceAgreement()
    }

    private fun initServiceAgreement() {
        // The theme color is resolved once and handed to the span builder together with this
        // activity.
        val color = color(com.ralrofen.common.R.color.text_theme)
        tvContentThree.buildSpannableString(ServiceAgreementSpanBuilder(color, this))
    }

    private fun initToolbar() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        // The center view is created with empty text and then filled in the apply block, where the
        // all-caps flag is also set.
        toolbar.center("", com.ralrofen.common.R.color.text_theme)
            .apply {
                isAllCaps = true
                text = string(com.ralrofen.common.R.string.setting_title_privacy_safeguarder)
            }
        // A tap on the toolbar returns the scroll view to its top-left corner at position (0, 0).
        toolbar.click { svRoot.scrollTo(0, 0) }
    }
}

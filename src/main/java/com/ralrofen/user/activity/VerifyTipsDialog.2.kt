package com.ralrofen.user.activity

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrofen.common.router.go
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R

/**
 * Centred explanation dialog with full-width content and transparent window background.
 */
class VerifyTipsDialog(activity: VerifyIdByVideoGuideActivity) : Dialog(activity) {

    init {
        window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // With MATCH_PARENT width, this padding leaves a 16dp gap at each screen edge.
            it.decorView.setPadding(16.dp2Px(), 0, 16.dp2Px(), 0)
            it.setGravity(Gravity.CENTER)
            it.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            it.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        val rootView = View.inflate(context, R.layout.dialog_verify_photo_tip_new, null)
        setContentView(rootView)
        // hide keeps the dialog alive, so the activity's lazy instance can be shown again without
        // rebuilding the text.
        rootView.findViewById<View>(R.id.ibClose).click { hide() }
        val tvTips = rootView.findViewById<TextView>(R.id.tvTip)
        val tvTips2 = rootView.findViewById<TextView>(R.id.tvTip2)
        val color = color(activity, com.ralrofen.common.R.color.text_theme)
        tvTips2.buildSpannableString {
            addText(string(R.string.new_tips_info_verify_id_2, string(com.ralrofen.common.R.string.setting_about_copyRight_since)), true)
        }
        tvTips.buildSpannableString {
            addText(string(R.string.new_tips_info_verify_id_4), false)
            addText(string(com.ralrofen.common.R.string.setting_title_policy), true) {
                config(color, true, false, com.ralrofen.libs.R.font.mm_hind_medium) {
                    // The policy path comes from a string resource appended to a fixed base.
                    jumpPhoneBrowser(activity, "https://www.site.example/" + string(com.ralrofen.common.R.string.privacyPolicy_url), string(com.ralrofen.common.R.string.label_privacy_policy))
                }
            }
            addText("and", true)
            addText(string(com.ralrofen.common.R.string.privacyPolicy_title), true) {
                config(color, true, false, com.ralrofen.libs.R.font.mm_hind_medium) { go("/setting/privacy_safe_guarder") }
            }
            addText(".", false)
        }
    }


}

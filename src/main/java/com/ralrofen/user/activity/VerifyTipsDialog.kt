package com.ralrofen.user.activity

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.ralrofen.common.router.go
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R

/**
 * Id 实人说明弹窗: the tips shown from the ID verification (VerifyIdActivity) and the video
 * verification guide (VerifyIdByVideoGuideActivity). Centred, full-width content, transparent
 * window background; hide() keeps it for the caller's lazy instance.
 */
class VerifyTipsDialog(activity: Activity) : Dialog(activity) {
    init {
        window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            decorView.setPadding(16.dp2Px(), 0, 16.dp2Px(), 0)
            setGravity(Gravity.CENTER)
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        val view =
            View.inflate(context, R.layout.dialog_verify_photo_tip_new, null)
        setContentView(view)
        view.findViewById<View>(R.id.ibClose).click {
            hide()
        }

        // Both views are filled through buildSpannableString, and only the parts given a config
        // block get the theme color and a click action.
        val tvTip: TextView = view.findViewById(R.id.tvTip)
        val tvTip2: TextView = view.findViewById(R.id.tvTip2)
        // Resolved from the activity once and shared by both links.
        val color = activity.color(com.ralrofen.common.R.color.text_theme)

        tvTip2.buildSpannableString {
            addText(
                string(
                    R.string.new_tips_info_verify_id_2,
                    string(com.ralrofen.common.R.string.setting_about_copyRight_since)
                ), true
            )
        }

        tvTip.buildSpannableString {
            addText(string(R.string.new_tips_info_verify_id_4), false)
            addText(
                string(
                    com.ralrofen.common.R.string.setting_title_policy
                ), true
            ) {
                // Theme-colored link in the medium font that opens the policy page in the phone
                // browser, titled with the privacy policy label; the shown text comes from
                // setting_title_policy, and the address is a fixed prefix plus privacyPolicy_url.
                config(color, true, false, com.ralrofen.libs.R.font.mm_hind_medium) {
                    jumpPhoneBrowser(
                        activity,
                        "https://www.app.example/" + string(com.ralrofen.common.R.string.privacyPolicy_url),
                        string(com.ralrofen.common.R.string.label_privacy_policy)
                    )
                }
            }
            addText("and", true)
            // The second link shows privacyPolicy_title but routes to the in-app privacy screen
            // instead of a browser.
            addText(string(com.ralrofen.common.R.string.privacyPolicy_title), true) {
                config(color, true, false, com.ralrofen.libs.R.font.mm_hind_medium) {
                    go("/setting/privacy_safe_guarder")
                }
            }
            // The closing period is added with false, like the opening text, and has no link.
            addText(".", false)
        }
    }
}

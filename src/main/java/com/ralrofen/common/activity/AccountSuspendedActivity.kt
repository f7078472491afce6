/*
 * Shows a suspended-account screen whose two tip views and title are filled from launch extras,
 * with tappable links that route the user onward. initView copies the extras into fields, then the
 * two init methods pick a text variant for each view. need_verify takes priority over
 * is_not_right_country, and when both are false the default texts appear. The verify and feedback
 * links forward extras to other routes, while leaving by back press or the toolbar button routes
 * to the splash screen.
 */
package com.ralrofen.common.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.R
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible

@Route(path = "/account/suspended")
class AccountSuspendedActivity : BaseActivity() {
    /**
     * Set from the need_verify extra; when true it overrides isNotRightCountry in both text
     * choices.
     */
    private var needVerify = false
    var gesturePic: String? = null
    var gestureVerticalPic: String? = null
    /**
     * Read from the "hidden_Video" extra, with the key's case as written; only the value 1 hides
     * the self-video link.
     */
    private var hiddenVideo = 0
    private var isNotRightCountry = false
    /**
     * Filled from the "your email" extra and forwarded, with openFrom and disableVerify, to the
     * feedback route by the contact-us link.
     */
    var feedbackEmail: String? = null
    var openFrom: String? = null
    /**
     * Int copy of disable_verify for the feedback route; the verify routes instead pass the raw
     * extra as a string.
     */
    var disableVerify = 0
    private val tips1: TextView by bind(R.id.account_suspend_tip1)
    private val tips2: TextView by bind(R.id.account_suspend_tip2)
    private val tvTitle: TextView by bind(R.id.tvTitle)
    override fun getLayoutId(): Int {
        return R.layout.activity_account_suspend
    }

    override fun initView() {
        // The toolbar back icon only routes to splash; it does not call super.onBackPressed as the
        // system back path does.
        toolbar.left(R.drawable.icon_back).click {
            ARouter.getInstance().build("/sign/splash").navigation()
        }
        needVerify = intent.getBooleanExtra("need_verify", false)
        gesturePic = intent.getStringExtra("gesture_pic");
        gestureVerticalPic = intent.getStringExtra("gesture_vertical_pic");
        hiddenVideo = intent.getIntExtra("hidden_Video", 0)
        isNotRightCountry = intent.getBooleanExtra("is_not_right_country", false)
        // The tip branches run before feedbackEmail, openFrom and disableVerify are assigned
        // below, so anything that read those fields while the text is being built would see their
        // initial values.
        initAccountSuspendTip()
        initAccountSuspendContactUs()

        feedbackEmail = intent.getStringExtra("your email")
        openFrom = intent.getStringExtra("open_from")
        disableVerify = intent.getIntExtra("disable_verify", 0)

    }

    override fun onBackPressed() {
        // The default back handling runs first, then the splash route is opened, so system back
        // leads to splash.
        super.onBackPressed()
        ARouter.getInstance().build("/sign/splash").navigation()
    }

    override fun onResume() {
        super<BaseActivity>.onResume()
        // Runs on every return to the screen, including after coming back from a verify or
        // feedback route.
        UserManager.getInstance().clearCache()
    }

    /**
     * Chooses tips1: need_verify hides it; otherwise is_not_right_country shows the linked
     * agreement text; otherwise the plain remove tip. Example: need_verify=false and
     * is_not_right_country=true gives the linked text.
     */
    private fun initAccountSuspendTip() {
        when {
            needVerify -> {
                tips1.gone()
            }
            isNotRightCountry -> {
                isNotRightCountryTips1()
            }
            else -> {
                tips1.visible()
                tips1.setText(R.string.account_suspend_remove_tip_before)
            }
        }
    }

    /**
     * Chooses tips2 and the title with the same priority: need_verify gives the verify-link text,
     * is_not_right_country hides tips2 and leaves the title untouched, and the default gives the
     * contact-us text. Example: both flags true yields a hidden tips1 and the verify text.
     */
    private fun initAccountSuspendContactUs() {
        when {
            needVerify -> {
                isNeedVerifyTips()
            }
            isNotRightCountry -> {
                tips2.gone()
            }
            else -> {
                isNotRightCountryTips2()
            }
        }
    }

    /**
     * Builds tips1 with links that open agreement pages in the phone browser; each URL is the
     * fixed site prefix plus a path from string resources.
     */
    private fun isNotRightCountryTips1() {
        val color = color(R.color.text_theme)
        tips1.visible()
        tips1.buildSpannableString {
            addText(string(R.string.account_suspend_tip1), true)
            // The resource flag decides whether a community guidelines link follows the service
            // agreement link; both branches end with the same closing text and period.
            if (boolean(R.bool.is_showing_safety_mm)) {
                addText(string(R.string.label_service_agreement), true) {
                    config(color, true, false, null) {
                        jumpPhoneBrowser(
                            this@AccountSuspendedActivity, "https://www.site.example/${string(R.string.serviceAgreement_url)}",
                            string(R.string.label_service_agreement)
                        )
                    }
                }
                addText("or", true)
                addText(string(R.string.mm_safety_item7_Community_Guidelines), true) {
                    config(color, true, false, null) {
                        jumpPhoneBrowser(
                            this@AccountSuspendedActivity, "https://www.site.example/${string(R.string.communityGuideline_url)}",
                            string(R.string.mm_safety_item7_Community_Guidelines)
                        )
                    }
                }
                addText(string(R.string.account_suspend_tip1_end), true)
                addText(".", false)
            } else {
                addText(string(R.string.label_service_agreement), true) {
                    config(color, true, false, null) {
                        jumpPhoneBrowser(
                            this@AccountSuspendedActivity, "https://www.site.example/${string(R.string.serviceAgreement_url)}",
                            string(R.string.label_service_agreement)
                        )
                    }
                }
                addText(string(R.string.account_suspend_tip1_end), true)
                addText(".", false)
            }
        }
    }

    private fun isNotRightCountryTips2() {
        val color = color(R.color.text_theme)
        // Sets the title for the default variant; only the is_not_right_country case leaves the
        // title as the layout has it.
        tvTitle.setText(R.string.account_verification_required_lowercase)
        tips2.buildSpannableString {
            addText(string(R.string.account_suspend_remove_tip), true)
            addText(string(R.string.contact_us), true) {
                config(color, true, false, null) {
                    // The contact-us link opens the feedback route with the three fields copied
                    // from the extras in initView.
                    go("/setting/suspend_feedback") {
                        withString("your email", feedbackEmail)
                        withString("open_from", openFrom)
                        withInt("disable_verify", disableVerify)
                    }
                }
            }
            addText(string(R.string.account_suspend_remove_tip_end), true)
            addText(".", false)
        }
    }


    /**
     * Builds the verify text: an ID link, an optional self-video link, then the closing text.
     */
    private fun isNeedVerifyTips() {
        val color = color(R.color.text_theme)
        tvTitle.setText(R.string.account_verification_required_lowercase)
        tips2.buildSpannableString {
            addText(string(R.string.account_suspend_need_verify_tip), true)
            addText(string(R.string.by_id), true) {
                config(color, true, false, null) {
                    // Forwards the original extras; disable_verify goes as a string from the raw
                    // extra, so an Int extra 1 becomes "1" and a missing one becomes null.
                    // support_photo is always false here.
                    go("/user/verifyId") {
                        withString("gesture_pic", gesturePic)
                        withString("verify_key", intent.getStringExtra("verify_key"))
                        withBoolean("support_photo", false)
                        withString("your email", intent.getStringExtra("your email"))
                        withString("disable_verify", intent.extras?.get("disable_verify")?.toString())
                        withBoolean("is_account_suspended", true)
                    }
                }
            }
            // A value of 1 hides the self-video verification option
            if (hiddenVideo != 1) {
                addText(" or ", false)
                addText(string(R.string.label_by_self_video), false) {
                    config(color, true, false, null) {
                        // The user is read when this link's block runs, not when the text is
                        // built; a null user makes the check false and takes the record-guide
                        // route.
                        val user = UserManager.getInstance().user
                        // When the user's own hiddenVideo is true, the plain verify route is used
                        // without gesture pictures; otherwise the record-guide route gets both
                        // gesture pictures.
                        if (user?.hiddenVideo() == true) {
                            go("/user/verifyId") {
                                withString("verify_key", intent.getStringExtra("verify_key"))
                                withBoolean("support_photo", false)
                                withBoolean("is_account_suspended", true)
                            }
                        } else {
                            go("/user/verifyIdByRecordGuide") {
                                withString("verify_key", intent.getStringExtra("verify_key"))
                                withString("your email", intent.getStringExtra("your email"))
                                withString("disable_verify", intent.extras?.get("disable_verify")?.toString())
                                withString("gesture_pic", gesturePic)
                                withString("gesture_vertical_pic", gestureVerticalPic)
                                withBoolean("is_account_suspended", true)
                            }
                        }
                    }
                }
            }
            addText(string(R.string.label_before_logging_in), true)
            addText(".", false)
        }
    }
}

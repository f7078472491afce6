/*
 * Shows the success screen after a password-reset request by filling three text views with styled
 * strings and adding a return link. The third text turns the phrase "feedback page to email
 * support" into a bold, theme-colored link that opens the feedback route with the email held in
 * the activity-scoped ForgotPasswordViewModel. Tapping the return link signs a logged-in user out
 * through the API; otherwise it sets finishPageEvent to true on the shared view model.
 */
package com.ralrofen.sign.fragment

import android.view.View
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.sign.R
import com.ralrofen.sign.viewmodel.ForgotPasswordViewModel

class ForgotPasswordSuccessFragment : BaseFragment() {

    override fun getLayoutResId() = R.layout.fragment_forgotpassword_success

    private val tvForgotSuccessContent by bind<TextView>(R.id.tv_forgot_success_content)
    private val tvForgotSuccessContent1 by bind<TextView>(R.id.tv_forgot_success_content_1)
    private val tvForgotSuccessContent2 by bind<TextView>(R.id.tv_forgot_success_content_2)
    private val btnReturn by bind<TextView>(R.id.btn_return)

    /**
     * Scoped to the hosting activity, so this fragment shares currentEmail and finishPageEvent
     * with the other screens of the same flow.
     */
    private val viewModel: ForgotPasswordViewModel by activityViewModels()

    override fun initView(root: View) {
        // Visibility is fixed once when the view is built, while the click handler below checks
        // login state again at tap time.
        btnReturn.visible(!UserManager.getInstance().isLogin())

        tvForgotSuccessContent.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.label_reset_password_msg), false)
        }
        tvForgotSuccessContent1.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.tips_email_reset_24_time), false)
        }
        tvForgotSuccessContent2.buildSpannableString {
            val text = string(com.ralrofen.common.R.string.tips_email_reset_message)
            val tag = "feedback page to email support"
            // The link covers the characters from start up to end. For example, in "Go to feedback
            // page to email support." start is 6 and end is 36, since the tag has 30 characters.
            // If the tag is missing, start is -1.
            val start = text.indexOf(tag)
            val end = start + tag.length
            addTextByIndex(text, start, end, false) {
                config(
                    requireContext().color(com.ralrofen.common.R.color.text_theme),
                    isBold = true,
                    fontRes = com.ralrofen.libs.R.font.mm_hind_semi_bold
                ) {
                    // The extras pass the email from the view model and this flow's route as the
                    // page it was opened from.
                    go("/setting/feedback") {
                        withString("key_feedback_email", viewModel.currentEmail)
                        withString("key_open_from", "/sign/ForgotPassword")
                    }

                }
            }
        }

        val themeColor = color(com.ralrofen.common.R.color.text_theme)
        btnReturn.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.label_return_to_login), false) {
                config(themeColor, true, false) {
                    if (UserManager.getInstance().isLogin()) {
                        signOut()
                    } else {
                        viewModel.finishPageEvent.value = true
                    }
                }
            }
        }
    }


    private fun signOut() {
        // The call runs on the IO scheduler and delivers its result on the main thread, with a
        // loading indicator attached. A failure only shows the error message as a toast.
        ApiService.api.signOut()
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                boolean(com.ralrofen.common.R.bool.new_live_support)
                // After the server confirms, the local session is cleared and three stored
                // preference values are reset.
                UserManager.getInstance().signOut()
                SharedPreferenceUtil.put("key_is_first_time", false)
                SharedPreferenceUtil.put("key_current_guide_view", 0)
                SharedPreferenceUtil.put("key_spark_timer", 0)
            }, { ToastUtils.textToast(it.message) }))
    }

}

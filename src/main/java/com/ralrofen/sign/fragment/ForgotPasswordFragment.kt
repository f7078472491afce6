/*
 * Runs the first step of a password reset. It collects or shows an email address, checks it, and
 * asks the server for a reset. On success it stores the address in the activity-scoped
 * ForgotPasswordViewModel and raises its nextPageEvent. initView chooses between the signed-in
 * user's stored email in tvEmail and the editable etEmail, then onclick wires the buttons.
 * nextEnable ties btnSave's enabled state to the typed text, and httpGetPassword reads etEmail
 * first and falls back to tvEmail.
 */
package com.ralrofen.sign.fragment

import android.graphics.Paint
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.removeSpace
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.widget.EmailAutoCompleteTextView
import com.ralrofen.sign.R
import com.ralrofen.sign.viewmodel.ForgotPasswordViewModel

class ForgotPasswordFragment : BaseFragment() {
    private val btnSave: Button by bind(R.id.btnSave)
    private val etEmail: EmailAutoCompleteTextView by bind(R.id.etEmail)
    private val ivClear: ImageView by bind(R.id.ivClear)
    private val tips: TextView by bind(R.id.textView)
    private val tvEmail: TextView by bind(R.id.tvEmail)
    private val tvForgotEmail: TextView by bind(R.id.tvForgotEmail)
    private val tvReturn: TextView by bind(R.id.tvReturn)
    private val split: View by bind(R.id.split)
    private val selectEmail: ImageView by bind(R.id.select_email)

    /**
     * Scoped to the host activity, so currentEmail and the event values set here outlive this
     * fragment and are shared with anything else using that activity's view model.
     */
    private val viewModel: ForgotPasswordViewModel by activityViewModels()

    override fun getLayoutResId(): Int = R.layout.fragment_forgotpassword

    override fun initView(root: View) {
        // Missing arguments fall back to false and null, which leads to the editable-field path
        // below unless a signed-in email exists.
        val isPassExpired = arguments?.getBoolean("is_password_expired", false) ?: false
        val emailInput = arguments?.getString("key_email_input")
        etEmail.hint = string(CommonR.string.hint_reset_password_account).uppercase()
        if (isPassExpired) {
            tips.text = string(CommonR.string.tips_password_expired)
        }
        etEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()) ivClear.gone() else ivClear.visible()
                nextEnable()
            }
        })
        // The focus flag is ignored; the clear icon shows only while the cursor is visible and the
        // field has text.
        etEmail.setOnFocusChangeListener { _, _ ->
            if (etEmail.isCursorVisible) {
                if (etEmail.text.isNullOrEmpty()) ivClear.gone() else ivClear.visible()
            } else {
                ivClear.gone()
            }
        }
        // The first filter turns any blank inserted chunk, such as a typed space, into an empty
        // string, while null keeps the input unchanged; a chunk like "a b" is not blank and passes
        // whole.
        etEmail.filters = arrayOf(
            InputFilter { source, _, _, _, _, _ ->
                if (source.isBlank()) {
                    ""
                } else null

            },
            EmojiInputFilter()
        )

        // Show the signed-in user's email unless the password has expired
        val user = UserManager.Companion.getInstance().getUser()
        val tipsEmail = user?.email
        // An expired password always forces the editable field, even for a signed-in user with an
        // email; otherwise the stored email is shown read-only and the button is enabled without
        // format checks.
        if (!TextUtils.isEmpty(tipsEmail) && !isPassExpired) {
            tvEmail.text = tipsEmail
            tvEmail.visible(true)
            // Hidden unless the current user reports a verified email; a null user also hides it.
            selectEmail.visible(UserManager.Companion.getInstance().getUser()?.emailVerified() == true)
            etEmail.invisible()
            btnSave.isEnabled = true
            tips.text = string(CommonR.string.reset_password_account_summary2)
        } else {
            tvEmail.invisible()
            selectEmail.invisible()
            etEmail.visible(true)
            etEmail.setText(emailInput)
            // Called explicitly so the button state is set even when no text change is reported
            // for a null emailInput.
            nextEnable()
        }
        // Signed out: offer the feedback page and a way back
        if (!UserManager.Companion.getInstance().isLogin()) {
            split.visible()
            tvForgotEmail.visible(true)
            tvForgotEmail.paint.flags = Paint.UNDERLINE_TEXT_FLAG
            tvForgotEmail.paint.isAntiAlias = true
            tvForgotEmail.click {
                go("/setting/feedback") {
                    withString("key_open_from", "/sign/ForgotPassword")
                    withBoolean("key_need_input_email", true)
                }
            }
            tvReturn.visible(true)
            tvReturn.paint.flags = Paint.UNDERLINE_TEXT_FLAG
            tvReturn.paint.isAntiAlias = true
            tvReturn.click {
                viewModel.finishPageEvent.value = true
            }
        }
        // Runs after any setText above has triggered the watcher, so the clear icon starts hidden
        // until the user types or focus changes.
        ivClear.gone()
        onclick()
    }

    private fun onclick() {
        btnSave.click {
            hiddenInputMethod()
            httpGetPassword()
        }
        ivClear.click {
            etEmail.setText("")
            // The watcher has already called gone() during setText, so the icon ends INVISIBLE.
            ivClear.visibility = View.INVISIBLE
        }
    }

    private fun nextEnable() {
        btnSave.isEnabled = !etEmail.text.isNullOrEmpty() && isValidEmail(etEmail.text.toString().trim())
    }

    private fun httpGetPassword() {
        // Typed text takes priority; tvEmail is used only when etEmail is empty after removeSpace,
        // which is the case when the stored email is shown read-only.
        var input: String = etEmail.text.toString().removeSpace()
        if (TextUtils.isEmpty(input)) {
            input = tvEmail.text.toString().removeSpace()
        }
        if (input.isEmpty()) {
            ToastUtils.textToast(string(CommonR.string.tips_email_request))
        } else if (isValidEmail(input)) {
            val request =
                if (boolean(CommonR.bool.app_need_pass_sugar_wording)) ApiService.getApi().forgetPassword(input, "1") else ApiService.getApi().forgetPassword(input)
            request.compose(RxUtil.ioMain()).compose(withLoading())
                .subscribe(HttpResultSubscriber<BooleanEntity>(this, {
                    if (it.result) {
                        // Set before raising the event, so code reacting to nextPageEvent can read
                        // the address.
                        viewModel.currentEmail = input
                        viewModel.nextPageEvent.value = true
                    } else {
                        ToastUtils.textToast(
                            string(CommonR.string.network_failed_title),
                            level = ToastUtils.TOAST_LEVEL_FAIL
                        )
                    }
                }, {
                    // Network or parsing errors show the exception message, while a false result
                    // above shows the generic failure text.
                    ToastUtils.textToast(it.message, level = ToastUtils.TOAST_LEVEL_FAIL)
                }))
        } else {
            ToastUtils.textToast(string(CommonR.string.tips_email_format_invalid))
        }
    }

    private fun isValidEmail(target: CharSequence?): Boolean =
        if (target == null) false else Patterns.EMAIL_ADDRESS.matcher(target).matches()
}

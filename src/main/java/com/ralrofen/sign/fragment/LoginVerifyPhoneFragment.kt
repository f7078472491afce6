/*
 * Runs the six-box phone verification code step of phone login. It reads the country code, number
 * and verification key from the activity-scoped LoginWithPhoneViewModel and wires each box to move
 * focus forward or back. The next button is enabled only when all six boxes hold text. Pressing
 * next joins the boxes and posts them with the stored key to phoneVerifySignIn; on success it
 * stores the user and routes to the lock pattern guide or the main tab. A 60-second countdown
 * gates the resend link and the phone-call option, and each successful resend replaces the key and
 * restarts the countdown.
 */
package com.ralrofen.sign.fragment

import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.activityViewModels
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.GetPhoneVerifyCodeEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.normalStyle
import com.ralrofen.common.extend.underline
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.LockPatternUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.sign.R
import com.ralrofen.sign.viewmodel.LoginWithPhoneViewModel

/**
 * Second step of phone login; it expects the previous step to have already filled the shared view
 * model and sent a code.
 */
class LoginVerifyPhoneFragment : BaseRegisterFragment() {

    private val etVerifyCode1: EditText by bind(R.id.etVerifyCode1)
    private val etVerifyCode2: EditText by bind(R.id.etVerifyCode2)
    private val etVerifyCode3: EditText by bind(R.id.etVerifyCode3)
    private val etVerifyCode4: EditText by bind(R.id.etVerifyCode4)
    private val etVerifyCode5: EditText by bind(R.id.etVerifyCode5)
    private val etVerifyCode6: EditText by bind(R.id.etVerifyCode6)
    private val tvVerifyError: TextView by bind(R.id.tvVerifyError)
    private val tvResend: TextView by bind(R.id.tv_resend)
    internal val btnNext: Button by bind(R.id.next)
    private val tvTryPhoneCall: TextView by bind(R.id.tvTryPhoneCall)

    private val loginWithPhoneViewModel by activityViewModels<LoginWithPhoneViewModel>()

    override fun getLayoutResId(): Int {
        return R.layout.frg_login_verify_phone_code
    }

    private lateinit var countDownTimer: CountDownTimer

    private var phoneCountryCode = ""
    private var verifyKey = ""
    private var phoneNumber = ""


    override fun initView(root: View) {
        addViewListener()
        // The double-bang reads require countryCode and phoneNumber to be set before this view is
        // built, otherwise initView throws.
        phoneCountryCode = loginWithPhoneViewModel.countryCode.value!!
        phoneNumber = loginWithPhoneViewModel.phoneNumber.value!!
        // A missing key falls back to an empty string; only a successful sendPhoneCode replaces
        // it.
        verifyKey = loginWithPhoneViewModel.verifyKey.value ?: ""
        tvTryPhoneCall.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.label_not_receiving_text_message), false)
            addText("\n", false)
            addText(string(com.ralrofen.common.R.string.label_marking_phone_call), false) {
                config(color(com.ralrofen.common.R.color.text_theme), true, false, onClick = {
                    resendPhoneCodeByCall()
                })
            }
        }

        // Counts 60000 ms down in 1000 ms ticks. For example, 42500 ms remaining shows "42s",
        // because integer division drops the fraction.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tvResend.isEnabled = false
                tvResend.text =
                    string(com.ralrofen.common.R.string.dialog_phone_number_try) + " " + millisUntilFinished / 1000 + "s"
                // The call option stays hidden while counting and reappears in onFinish, so it can
                // only be used once the countdown ends.
                tvTryPhoneCall.invisible()
            }

            override fun onFinish() {
                tvResend.isEnabled = true
                tvResend.underline()
                tvResend.text = String.format(string(com.ralrofen.common.R.string.dialog_try_resend), "")
                tvTryPhoneCall.visible()
            }
        }
        // Started at once because arriving here means a code was just sent.
        countDownTimer.start()

    }

    private fun addViewListener() {
        // Chains the boxes so each has a next and a previous box. The first box has no previous
        // box and the last has no next box, so focus stops at both ends.
        addVerifyCodeItemListener(etVerifyCode1, etVerifyCode2)
        addVerifyCodeItemListener(etVerifyCode2, etVerifyCode3, etVerifyCode1)
        addVerifyCodeItemListener(etVerifyCode3, etVerifyCode4, etVerifyCode2)
        addVerifyCodeItemListener(etVerifyCode4, etVerifyCode5, etVerifyCode3)
        addVerifyCodeItemListener(etVerifyCode5, etVerifyCode6, etVerifyCode4)
        addVerifyCodeItemListener(etVerifyCode6, preFocusField = etVerifyCode5)

        etVerifyCode1.requestFocus()

        tvResend.click {
            // The boxes are about to be cleared, so next must not stay enabled with a stale code.
            btnNext.isEnabled = false
            tvResend.normalStyle()
            clearVerifyCode()
            sendPhoneCode(phoneCountryCode, phoneNumber)
            etVerifyCode1.requestFocus()
        }

        btnNext.setOnClickListener {
            // Joins the boxes in order 1 to 6. The result is only as long as the text the boxes
            // hold.
            val verifyCode =
                "${etVerifyCode1.text}${etVerifyCode2.text}${etVerifyCode3.text}${etVerifyCode4.text}${etVerifyCode5.text}${etVerifyCode6.text}"
            verifyPhoneCode(phoneCountryCode, phoneNumber, verifyCode)
        }
    }


    private fun addVerifyCodeItemListener(
        currentField: EditText,
        nextFocusField: EditText? = null,
        preFocusField: EditText? = null
    ) {
        // Move focus forward after a digit is entered, back after it is cleared
        currentField.doAfterTextChanged {
            // Typing into a box moves focus to the next box, and clearing it moves focus back.
            if (!it.isNullOrEmpty()) {
                nextFocusField?.requestFocus()
            } else {
                preFocusField?.requestFocus()
            }
            // Recomputed on every edit, so deleting any digit disables next again.
            btnNext.isEnabled = checkVerifyCodeFull()
        }
        // Delete is handled on key down by clearing the box outright. That fires the text watcher
        // above, which moves focus to the previous box. Returning true consumes the event so the
        // default delete handling does not run as well.
        currentField.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                currentField.setText("")
                true
            } else {
                false
            }
        }
    }

    /**
     * Besides answering, this hides the error label once all six boxes are filled, so a shown
     * error clears as soon as a new full code is entered.
     */
    internal fun checkVerifyCodeFull(): Boolean {
        val checkVerifyCodeFull = etVerifyCode1.text.isNotEmpty()
                && etVerifyCode2.text.isNotEmpty()
                && etVerifyCode3.text.isNotEmpty()
                && etVerifyCode4.text.isNotEmpty()
                && etVerifyCode5.text.isNotEmpty()
                && etVerifyCode6.text.isNotEmpty()
        if (checkVerifyCodeFull) {
            tvVerifyError.visible(false)
        }
        return checkVerifyCodeFull
    }

    /**
     * Each clear that changes text fires that box's watcher and walks focus backward. That is why
     * callers request focus on the first box again afterwards.
     */
    private fun clearVerifyCode() {
        etVerifyCode1.setText("")
        etVerifyCode2.setText("")
        etVerifyCode3.setText("")
        etVerifyCode4.setText("")
        etVerifyCode5.setText("")
        etVerifyCode6.setText("")
    }

    /**
     * The resend link uses the default sendType of 1, and resendPhoneCodeByCall passes 2. On
     * success the new key is saved for verifyPhoneCode and the countdown restarts. On error the
     * countdown is not restarted.
     */
    private fun sendPhoneCode(countryCode: String, phoneNumber: String, sendType: Int = 1) {
        showLoading()
        ApiService.api.getPhoneCodeNoLogin(
            countryCode,
            phoneNumber,
            sendType
        ).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber<GetPhoneVerifyCodeEntity>(
            success = {
                etVerifyCode1.requestFocus()
                verifyKey = it.key
                countDownTimer.start()
                btnNext.isEnabled = false
            },
            error = { it: ApiException ->
                tvVerifyError.text = it.message
                tvVerifyError.visible()
            },
            complete = {
                dismissLoading()
            }
        ))
    }

    /**
     * The key is read from the field, so it must come from the latest successful send.
     */
    private fun verifyPhoneCode(
        countryCode: String,
        phoneNumber: String,
        verifyCode: String
    ) {
        showLoading()
        ApiService.api.phoneVerifySignIn(
            countryCode,
            phoneNumber,
            verifyKey,
            verifyCode
        ).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber<UserEntity>(
            success = {
                dismissLoading()
                AnalysisHelper.logEvent("Login_Successful", mapOf("from" to "phone"))
                UserManager.getInstance().setUser(it)
                if (boolean(com.ralrofen.common.R.bool.app_has_pattern_lock)) {
                    // 判断是否设置了手势锁
                    if (!LockPatternUtils(context).savedPatternExists()) {
                        // 弹出设置页面
                        ActivityStackManager.getInstance().clearTask(activity!! as BaseActivity)
                        // Clears the activity stack before routing to the pattern guide, then
                        // finishes this host, so back navigation cannot return to login.
                        go("/setting/lock_pattern_guide")
                        activity!!.finish()
                    } else {
                        goToMainPage()
                    }
                } else {
                    goToMainPage()
                }
            },
            error = { it: ApiException ->
                tvVerifyError.text = it.message
                tvVerifyError.visible()
            },
            complete = {
                dismissLoading()
            }
        ))
    }

    override fun onDestroyView() {
        etVerifyCode1.requestFocus()
        // Cancelled here so tick callbacks stop writing to views that no longer exist.
        countDownTimer.cancel()
        super.onDestroyView()
    }

    private fun goToMainPage() {
        // The first callback passed to go finishes the host activity.
        go("/main/mainTab", this@LoginVerifyPhoneFragment.context, {
            activity?.finish()
        }, {
        })
    }

    /**
     * Reached from the clickable span built in initView. It clears the boxes, asks for sendType 2,
     * and puts focus back on the first box.
     */
    internal fun resendPhoneCodeByCall() {
        clearVerifyCode()
        sendPhoneCode(phoneCountryCode, phoneNumber, 2)
        etVerifyCode1.requestFocus()
    }
}

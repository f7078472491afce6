/*
 * Implements the third registration step, which collects a username, an email, a password, an
 * optional referral code and agreement consent. Each field's text watcher copies its text into a
 * matching property and calls nextEnable, which enables Next and shows the password-strength
 * label. Pressing Next runs a chain in order: checkName checks the username locally and on the
 * server, checkEmail checks the email format, and checkEmailNet checks the email on the server.
 * Only after every check passes are the values stored with putRegisterParameter and the flow moved
 * on with onNextStep.
 */
package com.ralrofen.sign.design

import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean__2
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.int__3
import com.ralrofen.libs.extend.int__4
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.sign.R
import com.ralrofen.sign.dialog.CountryLimitTipDialog

/**
 * 注册第三步，补充验证信息
 */
class RegisterThreeFragment : RegisterDesignFragment() {

    /**
     * View bindings for the form. The clear icons and the eye icon are shown or hidden by the text
     * watchers in initView, according to whether each field is empty.
     */
    private val nameText by bind<EditText>(R.id.edit_name)
    private val emailText by bind<EditText>(R.id.edit_email)
    private val passwordText by bind<EditText>(R.id.edit_password)
    private val clearEmail by bind<ImageView>(R.id.iv_clear)
    private val clearUsername by bind<ImageView>(R.id.username_clear)
    private val clearPassword by bind<ImageView>(R.id.iv_clear_password)
    private val ivSee by bind<ImageView>(R.id.iv_see)
    private val next by bind<Button>(R.id.next)
    private val scInfo by bind<ScrollView>(R.id.sc_info)
    private val tvPwdStrength by bind<TextView>(R.id.tvPwdStrength)
    private val agreement by bind<TextView>(R.id.tv_protocol)
    private val check by bind<ImageView>(R.id.cbAgreement)
    private val tvTipInvalid by bind<TextView>(R.id.tv_tip_invalid)
    private val etReferral by bind<EditText>(R.id.etReferral)
    private val tvReferralTitle by bind<TextView>(R.id.tvReferralTitle)


    /**
     * Read from the fragment arguments in initView. When present, defaultEmail is appended to the
     * email field after its watcher is attached, so it goes through the same update path as typed
     * text.
     */
    private var defaultEmail: String? = null//默认账号
    private var openFrom: String? = null // 页面来自

    /**
     * These mirror the inputs. Name and email are stored trimmed and the password is stored as
     * typed. nextEnable, checkName and checkEmailNet read these properties, not the views.
     */
    private var name: String = ""
    private var password: String = ""
    private var email: String = ""


    override fun getLayoutResId(): Int = R.layout.frg_register_design_three

    /**
     * Restored data is set before any watcher is attached, so restoring does not trigger
     * nextEnable. The state of Next is first computed when the default email is appended or when
     * the user edits a field.
     */
    override fun initView(root: View) {
        arguments?.run {
            defaultEmail = getString("email")
            openFrom = getString("Key_Page_Open_From")
        }
        resetData()

        // An InputFilter that returns "" drops the inserted text and one that returns null keeps
        // it. So any insertion made only of whitespace is rejected: typing a single space does
        // nothing, but pasting "a b" is kept because it is not blank.
        val inputFilter = InputFilter { source: CharSequence, _: Int, _: Int, _: Spanned?, _: Int, _: Int ->
            return@InputFilter if (source.isBlank()) "" else null
        }

        next.click {
            checkName()
        }

        clearEmail.click {
            emailText.text.clear()
        }
        clearUsername.click {
            nameText.text.clear()
        }
        // Selected means the password is shown in plain text. After the transformation changes,
        // the cursor is put back at the end of any existing text.
        ivSee.click {
            it.apply { isSelected = !isSelected }
            if (it.isSelected) {
                passwordText.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                passwordText.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            passwordText.text.apply {
                val pwd = this.toString()
                if (!TextUtils.isEmpty(pwd)) {
                    passwordText.setSelection(pwd.length)
                }
            }
        }
        clearPassword.click {
            passwordText.text.clear()
        }
        // Logs only when a touch starts on a field that is not yet focused, so repeated taps
        // inside an active field are not counted. Returning false lets the EditText still handle
        // the touch, so it still gets focus and a cursor.
        nameText.setOnTouchListener { view, event ->
            if (event != null && event.action == MotionEvent.ACTION_DOWN && !view.hasFocus()) {
                AnalysisHelper.logEvent("Register_3_Username_Page_Open")
            }
            false
        }
        nameText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                if (TextUtils.isEmpty(s?.trim().toString())) {
                    clearUsername.gone()
                } else {
                    clearUsername.visible()
                }
                name = s?.trim().toString()
                nextEnable()
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Shows the invalid-name tip when the field loses focus holding 1 or 2 characters, which
        // is below the 3-character minimum in nextEnable. For example, "ab" shows the tip when the
        // field is left, while an empty field or "abc" hides it.
        nameText.setOnFocusChangeListener { _, hasFocus ->
            val hasTextView = !hasFocus && nameText.text.length in 1..2
            tvTipInvalid.visible(hasTextView)
        }

        // Filters apply in array order: whitespace-only input is rejected first, then emoji, then
        // input is capped at the length from register_user_name_limit.
        nameText.filters = arrayOf(
            inputFilter,
            EmojiInputFilter(),
            InputFilter.LengthFilter(nameText.int__4(com.ralrofen.common.R.integer.register_user_name_limit))
        )
        emailText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        emailText.setOnTouchListener { view, event ->
            if (event != null && event.action == MotionEvent.ACTION_DOWN && !view.hasFocus()) {
                AnalysisHelper.logEvent("SignUp_3_Email_Page_Open")
            }
            false
        }
        emailText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                // The clear icon follows the untrimmed text, so a field with only spaces still
                // shows it, while the stored email is trimmed.
                if (TextUtils.isEmpty(s.toString())) {
                    clearEmail.gone()
                } else {
                    clearEmail.visible()
                }
                email = s?.trim().toString()
                nextEnable()
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        defaultEmail?.apply {
            emailText.editableText.append(this)
        }
        emailText.filters = arrayOf(inputFilter, EmojiInputFilter())

        passwordText.transformationMethod = PasswordTransformationMethod.getInstance()
        passwordText.setOnTouchListener { view, event ->
            if (event != null && event.action == MotionEvent.ACTION_DOWN && !view.hasFocus()) {
                AnalysisHelper.logEvent("SignUp_3_Password_Page_Open")
            }
            false
        }
        // The same resource caps typing here and also bounds the valid password length in
        // nextEnable.
        val maxPwdLength = passwordText.int__4(com.ralrofen.common.R.integer.register_password_limit)
        passwordText.filters = arrayOf(inputFilter, EmojiInputFilter(), InputFilter.LengthFilter(maxPwdLength))
        passwordText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                if (TextUtils.isEmpty(s.toString())) {
                    clearPassword.gone()
                    ivSee.gone()
                } else {
                    ivSee.visible(true)
                    clearPassword.visible(true)
                }

                // The password is stored untrimmed; leading or trailing spaces count toward its
                // length and are submitted as typed.
                password = s.toString()
                nextEnable()
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Both the root and the scroll view hide the keyboard when a touch lands outside the three
        // text fields. Returning false keeps normal touch handling, so scrolling still works.
        root.setOnTouchListener { _, event ->
            requireActivity().hideInputWhenTouchOtherView(event, mutableListOf(nameText, emailText, passwordText))
            false
        }

        scInfo.setOnTouchListener { _, event ->
            requireActivity().hideInputWhenTouchOtherView(event, mutableListOf(nameText, emailText, passwordText))
            false
        }
        // The referral title and field stay in their layout state unless this flag is true.
        // checkEmailNet submits a referral code only when the field holds non-blank text.
        if (boolean__2(com.ralrofen.common.R.bool.app_has_referral_code)) {
            tvReferralTitle.visible()
            etReferral.visible()
        }
        initAgreement()
    }

    private fun resetData() {
        // Restores values stored on an earlier pass through this step. The password is never
        // restored, so it must be typed again.
        getRegisterMap()["user[username]"]?.let {
            this.name = it
            nameText.setText(name)
        }
        getRegisterMap()["user[email]"]?.let {
            this.email = it
            emailText.setText(email)
        }

    }

    private fun nextEnable() {
        val nameLimit = int__3(com.ralrofen.common.R.integer.register_user_name_limit)
        val isNameEnable = name.length >= 3 && name.length <= nameLimit
        val isEmailEnable = isValidEmail(email)
        var isPwdEnable = false
        if (isNameEnable && isEmailEnable) {
            val minPwdLength = int__3(com.ralrofen.common.R.integer.min_password_length)
            val maxPwdLength = int__3(com.ralrofen.common.R.integer.register_password_limit)
            isPwdEnable = password.length >= minPwdLength && password.length <= maxPwdLength
        }
        val hasAgreement = check.isSelected

        next.isEnabled = isNameEnable && isEmailEnable && isPwdEnable && hasAgreement
        if (next.isEnabled) {
            checkPwdStrong()
            tvPwdStrength.visible(true)
        } else {
            tvPwdStrength.gone()
        }
    }


    /**
     * The checkbox starts from the saved preference, defaulting to selected, and each tap saves
     * the new state and recomputes Next.
     */
    private fun initAgreement() {

        check.isSelected = SharedPreferenceUtil.get("key_agree_agreement", true)!!
        check.click {
            it.apply { isSelected = !isSelected }
            SharedPreferenceUtil.put("key_agree_agreement", it.isSelected)
            nextEnable()
        }
        val color = color(com.ralrofen.common.R.color.text_theme)
        // Builds one sentence from string resources, in which the service agreement and privacy
        // policy parts are theme-colored and open their pages through jumpPhoneBrowser when
        // tapped.
        agreement.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.tips_privacy_and_agreement), true)
            addText(string(com.ralrofen.common.R.string.label_service_agreement), true) {
                setColor(color)
                onClick {
                    jumpPhoneBrowser(requireContext(),
                        "https://www.app.example/${string(com.ralrofen.common.R.string.serviceAgreement_url)}",
                        string(com.ralrofen.common.R.string.label_service_agreement)
                    )
                }
            }
            addText(string(com.ralrofen.common.R.string.tips_privacy_and_agreement_and), true)
            addText(string(com.ralrofen.common.R.string.label_privacy_policy), true) {
                setColor(color)
                onClick {
                    jumpPhoneBrowser(requireContext(),
                        "https://www.app.example/${string(com.ralrofen.common.R.string.privacyPolicy_url)}",
                        string(com.ralrofen.common.R.string.label_privacy_policy)
                    )
                }
            }
            addText(".", true)
        }

    }


    private fun checkName() {
        if (email.split("@")[0] == name) {
            ToastUtils.textToast(string(com.ralrofen.common.R.string.username_diff_name))
            next.isEnabled = false
            return
        }
        showLoading()
        ApiService.api.checkUsername(name)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<BooleanEntity>(this, {
                dismissLoading()
                if (it.result) {
                    putRegisterParameter("user[username]" to name)
                    checkEmail(email)
                } else {
                    ToastUtils.textToast(ErrorCode.UNKNOWN.message)
                }
            }, {
                ToastUtils.textToast(it.message)
                AnalysisHelper.logEvent("Register_Third_Nickname_Continue_Touch",
                    mapOf("Result" to "Error", "Type" to "UserName")
                )
                dismissLoading()
            }))
    }

    /**
     * Re-checks the email at submit time. An empty email disables Next without logging, and a
     * malformed one disables Next and logs an error event.
     */
    private fun checkEmail(email: String) {
        if (email.isEmpty()) {
            next.isEnabled = false
        } else if (!isValidEmail(email)) {
            next.isEnabled = false
            AnalysisHelper.logEvent("Register_Email_Continue_Touch",
                mapOf("Result" to "Error")
            )
        } else {
            checkEmailNet(email)
        }
    }

    private fun checkEmailNet(email: String) {
        showLoading()
        ApiService.api.checkEmail(email)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<BooleanEntity>(this, {
                if (it.result) {
                    putRegisterParameter("user[email]" to email)
                    putRegisterParameter("user[password]" to password)
                    if (etReferral.text.trim().toString().isNotEmpty()){
                        putRegisterParameter("user[afInvitationCode]" to etReferral.text.trim().toString())
                    }
                    AnalysisHelper.logEvent("RegisterStep_Third_Complete")
                    getRegister()?.onNextStep()
                } else {
                    showError(ErrorCode.UNKNOWN.message)
                    AnalysisHelper.logEvent("Register_Email_Continue_Touch",
                        mapOf("Result" to "Error")
                    )
                }
                dismissLoading()
            }, {
                // A server error carrying the wrong-country code opens the country limit dialog
                // instead of a toast. Every failure logs the same error event.
                if (it.code == ErrorCode.ERROR_USER_IS_NOT_RIGHT_COUNTRY.code) {
                    showCountryLimitTip()
                } else {
                    showError(it.message)
                }
                AnalysisHelper.logEvent("Register_Email_Continue_Touch",
                    mapOf("Result" to "Error")
                )
                dismissLoading()
            }))
    }

    /**
     * Confirming the dialog opens the login route and finishes the host activity, which leaves the
     * registration screens.
     */
    private fun showCountryLimitTip() {
        CountryLimitTipDialog(requireContext()) {
            // 重新登录
            go("/sign/login")
            requireActivity().finish()
        }.show()
    }

    /**
     * A null or empty message falls back to the generic unknown-error text through a recursive
     * call. Next is disabled only in the branch that shows a non-empty message.
     */
    private fun showError(error: String?) {
        if (error.isNullOrEmpty()) {
            showError(ErrorCode.UNKNOWN.message)
        } else {
            error.apply {
                ToastUtils.textToast(this)
            }
            next.isEnabled = false
        }
    }


    /**
     * 验证邮箱
     */
    private fun isValidEmail(target: CharSequence?): Boolean {
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }


    /**
     * Only called from nextEnable while Next is enabled. Checks run in order: strong first, then
     * medium, with weak for anything else. It reads the password from the view, which holds the
     * same text as the password property.
     */
    private fun checkPwdStrong() {
        passwordText.text.toString().apply {
            when {
                StringUtils.isStrongPwd(this) -> {
                    tvPwdStrength.text = string(com.ralrofen.common.R.string.label_strong)
                    tvPwdStrength.setTextColor(color(com.ralrofen.common.R.color.color_008000))
                }
                StringUtils.isMediumPwd(this) -> {
                    tvPwdStrength.text = string(com.ralrofen.common.R.string.label_medium)
                    tvPwdStrength.setTextColor(color(com.ralrofen.common.R.color.color_1B1B1B))
                }
                else -> {
                    tvPwdStrength.text = string(com.ralrofen.common.R.string.label_weak)
                    tvPwdStrength.setTextColor(color(com.ralrofen.common.R.color.color_EA5043))
                }
            }
        }
    }

    /**
     * The page-view event is logged on this instance's first onResume only. Later resumes, such as
     * returning from the browser, do not log again.
     */
    private var isFirst = false
    override fun onResume() {
        super.onResume()
        if (!isFirst) {
            isFirst = true
            AnalysisHelper.logEvent("Register_Third_Page_View")
        }
    }
}

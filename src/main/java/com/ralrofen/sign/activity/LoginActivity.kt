/*
 * Runs an email-and-password sign-in screen. Field listeners check the input and show inline error
 * tips, and the next button or the keyboard's go action calls login only when both emailIsOk and
 * passwordIsOk are true. login first makes sure a Firebase messaging token is cached, then sends
 * the credentials and reacts to the server's error code. Depending on the code it shows reCAPTCHA,
 * a two-factor email dialog, a reactivation dialog, a suspension page or the password reset route.
 * Google sign-in goes through a routed activity whose result returns in onActivityResult, and
 * fields such as siteKey, twoFactorKey and onCountryChecked carry data from a failure response to
 * the later step that uses it.
 */
package com.ralrofen.sign.activity

import android.content.Intent
import android.content.res.Resources
import android.graphics.Paint
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.util.Patterns
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.safetynet.SafetyNet
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.internal.LinkedTreeMap
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MMSafetyDialog
import com.ralrofen.common.dialog.ReactiveDialog
import com.ralrofen.common.dialog.VerifyEmailDialog
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.LockPatternUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.removeSpace
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.libs.widget.EmailAutoCompleteTextView
import com.ralrofen.sign.R
import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.R as LibsR

/**
 * Registered with ARouter under this path, so other screens open it by path rather than by class.
 */
@Route(path = "/sign/login")
class LoginActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_login
    private val next: Button by bind(R.id.next)
    internal val emailInput: EmailAutoCompleteTextView by bind(R.id.et_email)
    /**
     * Set only by checkEmailIsOk; both login triggers call that check just before reading this
     * flag, so they never act on a stale value.
     */
    private var emailIsOk = false
    private val emailClear: ImageView by bind(R.id.iv_clear)

    internal val passwordInput: EditText by bind(R.id.et_password)
    /**
     * Set only by checkPasswordIsOk, under the same rule as emailIsOk.
     */
    private var passwordIsOk = false
    private val passwordSee: ImageView by bind(R.id.iv_see)
    private val passwordClear: ImageView by bind(R.id.password_clear)
    private val forget: TextView by bind(R.id.forget)
    /**
     * Hidden until a login failure asks for reCAPTCHA; tapping it runs verifyRecaptcha with the
     * current siteKey.
     */
    internal val tvRobot: ConstraintLayout by bind(R.id.tvRobot)

    private val lnlSignUp: View by bind(R.id.lnlSignUp)
    private val signUp: TextView by bind(R.id.sign_up)

    private val btnSignInGoogle: LinearLayout by bind(R.id.sign_in_with_google)
    private val btnSignInPhone: LinearLayout by bind(R.id.sign_in_with_phone)

    private val tvEmailErrorTip: TextView by bind(R.id.tvEmailErrorTip)
    private val tvPasswordErrorTip: TextView by bind(R.id.tvPasswordErrorTip)

    /**
     * While true, isValidEmail applies the email pattern; a long press on the forgot link sets it
     * to false, after which any non-null text passes for as long as this instance lives.
     */
    private var verifyEmail = true

    /**
     * Empty until a reCAPTCHA-required login failure supplies a site key in its data.
     */
    internal var siteKey = ""

    /**
     * Filled by checkFromDeveloped; if that call fails it keeps its previous value, which is false
     * unless set before.
     */
    private var isNotRightCountry = false

    /**
     * Set by dealSuspend and run by fromDevelopedCountry once the country check ends either way,
     * so the suspension page opens only after isNotRightCountry has been updated.
     */
    private var onCountryChecked: (() -> Unit)? = null

    /**
     * Kept so that the login success callback can dismiss the dialog that started the request.
     */
    internal var verifyEmailDialog: VerifyEmailDialog? = null

    /**
     * Sent as verifyKey along with the emailed code; taken from the two-factor failure data and
     * replaced whenever a new code is requested.
     */
    internal var twoFactorKey = ""

    /**
     * Wires every listener and restores the last email; each call adds another text watcher, so it
     * is meant to run once per instance.
     */
    override fun initView() {

        // block screenshot
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        AnalysisHelper.logEvent("Login_Email_Page_View")

        /**
         * event for emailClear
         */

        emailClear.click {
            // Clearing fires afterTextChanged on the email watcher, which hides this clear icon
            // again.
            emailInput.text.clear()
        }

        /**
         * event for passwordClear
         */
        passwordClear.click {
            passwordInput.text.clear()
        }


        /**
         *  event for emailInput
         */

        emailInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // The clear icon is shown only while the field holds at least one character.
                if (s != null && s.toString().isNotEmpty()) {
                    emailClear.visible()
                } else {
                    emailClear.gone()
                }
            }
        })
        // The email is checked only when focus leaves the field; regaining focus resets the
        // background and hides the tip, so an old error is not shown while typing.
        emailInput.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                checkEmailIsOk()
            }else{
                emailInput.setBackgroundDrawable(drawable(R.drawable.sign_edit_focused))
                tvEmailErrorTip.gone()
            }
        }
        /**
         *  event for passwordInput
         */

        passwordInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The clear and show-password icons appear and disappear together, tied to whether
                // any password text exists.
                if (s != null && s.toString().isNotEmpty()) {
                    passwordClear.visible()
                    passwordSee.visible()
                } else {
                    passwordClear.gone()
                    passwordSee.gone()
                }
            }
        })

        // Same blur-check and focus-reset pattern as the email field, applied to the password.
        passwordInput.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                checkPasswordIsOk()
            }else{
                passwordInput.setBackgroundDrawable(drawable(R.drawable.sign_edit_focused))
                tvPasswordErrorTip.gone()
            }
        }

        // The keyboard's go action repeats the next button's checks; returning false leaves the
        // event unconsumed, so default editor handling still runs.
        passwordInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                checkEmailIsOk()
                checkPasswordIsOk()
                if(emailIsOk && passwordIsOk){
                    login()
                }
            }
            false
        }
        // Drops any inserted chunk that is blank. Typing a single space or pasting "   " inserts
        // nothing, but a pasted "a b" is not blank, so it passes unchanged.
        val filter =
            InputFilter { source, start, end, dest, dstart, dend -> if (source.isBlank()) "" else null }
        // Assigning the array replaces any filters set elsewhere, so both fields end up with
        // exactly these two.
        passwordInput.filters = arrayOf(filter, EmojiInputFilter())
        emailInput.filters = arrayOf(filter, EmojiInputFilter())
        passwordSee.click {
            // The icon's selected state doubles as the show-password flag: selected shows plain
            // text, unselected masks it.
            it.isSelected = !it.isSelected
            if (it.isSelected) {
                passwordInput.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                passwordInput.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            // The cursor is moved to just after the last character, so typing can continue at the
            // end after the toggle.
            val str = passwordInput.text.toString()
            if (!TextUtils.isEmpty(str)) {
                passwordInput.setSelection(str.length)
            }
        }

        /**
         *  event for next
         */

        next.click {
            // Hiding the keyboard and clearing focus may also fire the blur checks; the explicit
            // checks that follow make sure both flags are fresh even if neither field had focus.
            hiddenInputMethod(this@LoginActivity)
            emailInput.clearFocus()
            passwordInput.clearFocus()
            checkEmailIsOk()
            checkPasswordIsOk()
            if(passwordIsOk && emailIsOk){
                login()
            }
        }

        // Turns the forgot text into a clickable link; set up after the input fields so the link
        // can read the email field.
        initForget()

        // Returning true consumes the long press, so no normal click on the link follows it.
        forget.setOnLongClickListener {
            verifyEmail = false
            true
        }

        // Prefills the email from the last stored login; when nothing is stored the field is left
        // as the layout set it.
        val savedEmail = SharedPreferenceUtil.get("key_last_login_email", "")
        if (savedEmail.length > 0) {
            emailInput.setText(savedEmail)
        }

        tvRobot.click {
            verifyRecaptcha(siteKey)
        }
        // Assignment replaces all other paint flags on this view with underline alone.
        signUp.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        // The guideline resource takes priority over the register choice, and this screen finishes
        // in every branch after routing.
        lnlSignUp.click {
            AnalysisHelper.logEvent("Welcome_Register_Touch")
            if (boolean(CommonR.bool.is_showing_guideline_first)) {
                go("/main/guideline")
            } else {
                if (boolean(CommonR.bool.need_new_register)) {
                    go("/sign/registerDesign")
                } else {
                    go("/sign/register") {
                        withString("Key_Page_Open_From", "Login_Page")
                    }
                }
            }
            finish()
        }
        btnSignInGoogle.click {
            googleClick()
        }
        // Whether phone sign-in is offered depends on a boolean resource; the click handler is
        // attached either way.
        if (btnSignInPhone.boolean(CommonR.bool.sign_in_with_phone)) {
            btnSignInPhone.visible()
        } else {
            btnSignInPhone.gone()
        }
        btnSignInPhone.click {
            go("/sign/loginWithPhone")
        }
    }

    private fun checkEmailIsOk(){
        // An empty field is reported before the format check; the format check uses trimmed text,
        // and each branch sets the tip, the background and emailIsOk together so they stay in
        // step.
        if (emailInput.text.isNullOrEmpty()) {
            tvEmailErrorTip.text = CommonR.string.label_Required.string()
            tvEmailErrorTip.visible()
            emailInput.background = drawable(R.drawable.sign_edit_error)
            emailIsOk = false
        } else if (!isValidEmail(emailInput.text.toString().trim())) {
            tvEmailErrorTip.text = CommonR.string.tip_check_new_email_invalid.string()
            tvEmailErrorTip.visible()
            emailInput.background = drawable(R.drawable.sign_edit_error)
            emailIsOk = false
        } else {
            tvEmailErrorTip.gone()
            emailInput.background = drawable(R.drawable.sign_edit_normal)
            emailIsOk = true
        }
    }

    private fun checkPasswordIsOk(){
        if (passwordInput.text.isNullOrEmpty()) {
            tvPasswordErrorTip.text = CommonR.string.label_Required.string()
            tvPasswordErrorTip.visible()
            passwordInput.background = drawable(R.drawable.sign_edit_error)
            passwordIsOk = false
        } else if (passwordInput.text.length < resources.getInteger(CommonR.integer.min_password_length)) {
            tvPasswordErrorTip.text = CommonR.string.tip_login_password.string()
            tvPasswordErrorTip.visible()
            passwordInput.background = drawable(R.drawable.sign_edit_error)
            passwordIsOk = false
        } else {
            tvPasswordErrorTip.gone()
            passwordInput.background = drawable(R.drawable.sign_edit_normal)
            passwordIsOk = true
        }
    }

    /**
     * When the safety-dialog feature is on, the dialog appears until the user accepts it once;
     * accepting stores a flag so later taps open the Google login route directly.
     */
    private fun googleClick() {
        AnalysisHelper.logEvent("Welcome_Google_login_Touch")
        if (boolean(CommonR.bool.is_showing_safety_mm)) {
            val show = SharedPreferenceUtil.get("KEY_SHOW_SAFETY_DIALOG", false)
            if (show) {
                // Started for a result, so the outcome comes back to onActivityResult under
                // REQUEST_CODE_GOOGLE.
                go("/google/googleLogin", this, REQUEST_CODE_GOOGLE)
            } else {
                val dialog = MMSafetyDialog(this, {
                    SharedPreferenceUtil.put("KEY_SHOW_SAFETY_DIALOG", true)
                    go("/google/googleLogin", this, REQUEST_CODE_GOOGLE)
                })
                dialog.show()
            }
        } else {
            go("/google/googleLogin", this, REQUEST_CODE_GOOGLE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The routed screen must return a result code equal to the request code (1001) along with
        // extras; any other result code, or no data, is ignored.
        if (requestCode == REQUEST_CODE_GOOGLE && resultCode == REQUEST_CODE_GOOGLE && data != null) {
            loginWithGoogle(data.getStringExtra("uid"), data.getStringExtra("idToken")
                , data.getStringExtra("email"))
        }
    }

    /**
     * forceLogin is 0 on the first try and 1 on the retry made from the reactivation dialog; a
     * missing uid or idToken makes the call return without any request or message.
     */
    internal fun loginWithGoogle(uid: String?, idToken: String?, email: String?, forceLogin: Int = 0) {
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(idToken)) return
        // The empty checks on the line above are what the two non-null assertions rely on.
        ApiService.getApi().loginWithGoogle(uid!!, idToken!!, forceLogin)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(
                mContext = this, success = {
                    AnalysisHelper.logEvent("Login_Successful", mapOf("from" to "google"))

                    UserManager.getInstance().user = it
                    go("/main/mainTab", this, {
                        finish()
                    }, {
                        withTransition(0, 0)
                        withBoolean("OPEN_FROM_LOGIN", true)
                    })
                }, failed = {
                    UserManager.getInstance().user = null

                    val map = mutableMapOf<String, String>()
                    map["from"] = "google"
                    map["Error"] = it.message.toString()
                    when (it.code) {
                        // An unknown Google user is sent to registration with uid and email
                        // prefilled, choosing the new or old page through the same resource as the
                        // sign-up link.
                        ErrorCode.ERROR_INVALID_USER.code -> {
                            if (boolean(CommonR.bool.need_new_register)) {
                                go("/sign/registerDesign"){
                                    withString("uid", uid)
                                    withString("email", email)
                                }
                            } else {
                                go("/sign/register") {
                                    withString("uid", uid)
                                    withString("email", email)
                                }

                            }

                        }
                        // An inactive account gets the reactivation dialog, whose action repeats
                        // this login with forceLogin set to 1.
                        ErrorCode.ERROR_USER_INACTIVE.code -> {
                            showReactiveDialog {
                                loginWithGoogle(uid, idToken, email, 1)
                            }
                        }
                        else -> {
                            ToastUtils.textToast(it.message)
                        }
                    }
                    AnalysisHelper.logEvent("Failed", map)
                }))
    }


    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Every touch is first passed to hideInputWhenTouchOtherView with both input fields, and
        // is then dispatched as usual.
        hideInputWhenTouchOtherView(this, ev, mutableListOf(emailInput, passwordInput))
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Rebuilds the forgot text as one colored clickable span; the email is read when the link is
     * clicked, so the reset page receives whatever is typed at that moment.
     */
    private fun initForget() {
        val color = color(CommonR.color.text_theme)
        forget.buildSpannableString {
            addText(forget.text.toString()) {
                setColor(color)
                onClick {
                    go("/sign/ForgotPassword") {
                        withString("key_email_input", emailInput.text.toString())
                    }
                }
            }
        }
    }

    private fun nextEnable() {
        next.isEnabled =
            !emailInput.text.isNullOrEmpty() && isValidEmail(emailInput.text.toString().trim())
                && (!passwordInput.text.isNullOrEmpty() && passwordInput.text.length >= resources.getInteger(CommonR.integer.min_password_length))
    }

    /**
     * All arguments default to null for a plain attempt. The reCAPTCHA path passes only
     * reCaptchaKey, while the two-factor dialog passes verifyCode, verifyKey and both callbacks;
     * credentials are read from the fields, with spaces removed, at call time.
     */
    private fun login(reCaptchaKey: String? = null, verifyCode: String? = null, verifyKey: String? = null,
                      loginSuccess:(()->Unit)? = null, loginFailed:((String?)->Unit)? = null) {
        // Loading starts before the token lookup, so it also covers any wait for Firebase.
        showLoading()
        // The request is sent only after the token lookup completes; the cached token read next
        // may still be empty if fetching failed.
        getFireBaseToken {
            ApiService.getApi()
                .signIn(
                    emailInput.text.toString().removeSpace(), passwordInput.text.toString().removeSpace(), SharedPreferenceUtil.get(
                        "KEY_FIRE_BASE_TOKEN", ""),
                        reCaptchaKey, verifyCode, verifyKey
                )
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber<Any>(mContext = this, success = {
                    dismissLoading()
                    loginSuccess?.invoke()
                    AnalysisHelper.logEvent("Login_Successful", mapOf("from" to "email"))

                    val json = JsonUtil.toJson(it)
                    UserManager.getInstance().user = JsonUtil.convert(json, UserEntity::class.java)

                    if(boolean(CommonR.bool.app_has_pattern_lock)){
                        // With the pattern-lock feature on and no saved pattern, the task stack is
                        // cleared and the user goes to the pattern guide instead of the main tab.
                        val savePassword = LockPatternUtils(this).savedPatternExists()
                        if(!savePassword){
                            ActivityStackManager.getInstance().clearTask(this)
                            go("/setting/lock_pattern_guide")
                            finish()
                        }else{
                            goToMainPage()
                        }
                    }else{
                        goToMainPage()
                    }

                }, failed = {
                    loginFailed?.invoke(it.message)
                    UserManager.getInstance().user = null

                    val map = mutableMapOf<String, String>()
                    map["from"] = "email"
                    when (it.code) {
                        // Too many attempts shows a dialog whose right action opens the feedback
                        // route.
                        ErrorCode.ERROR_FREQUENT_LOGIN.code -> {
                            val dialog = CustomAlertDialog(
                                this,
                                content = "An error occurred. Please try again later or contact us for assistance."
                                , rightText = "CONTACT US", leftText = LibsR.string.label_CANCEL.string(), rightAction = {
                                    go("/setting/feedback")
                                }
                            )
                            dialog.show()
                        }
                        // Confirming the reactivation dialog calls enableAccount, which signs in
                        // through its own endpoint with the same credentials.
                        ErrorCode.ERROR_USER_INACTIVE.code -> {
                            map["Error"] = "disable"
                            showReactiveDialog {
                                enableAccount()
                            }
                        }
                        // The failure data carries the site key; showing tvRobot lets the user
                        // solve the challenge, whose token then resubmits login.
                        ErrorCode.ERROR_NEED_VERIFY_RECAPTCHA.code -> {
                            ToastUtils.textToast(it.message)
                            dismissLoading()

                            if (it.data != null) {
                                val data = JsonUtil.convert(JsonUtil.toJson(it.data), UserEntity::class.java)
                                siteKey = data.siteKey
                                tvRobot.visible()
                            }
                        }
                        // With no phone number or no phone country on record, the code goes by
                        // email through the dialog, using the key from this response; otherwise
                        // verification moves to the identity screen with the credentials passed
                        // along.
                        ErrorCode.ERROR_NEED_VERIFY_TWO_FACTOR_CODE.code ->{
                            dismissLoading()
                            if(it.data != null) {
                                val userEntity = JsonUtil.convert(JsonUtil.toJson(it.data), UserEntity::class.java)
                                if(TextUtils.isEmpty(userEntity.phone) || TextUtils.isEmpty(userEntity.phoneCountry)){
                                    twoFactorKey = userEntity.twoFactorKey
                                    showVerifyEmailDialog()
                                }else{
                                    go("/sign/verifyIdentity"){
                                        withString("email", emailInput.text.toString().removeSpace())
                                        withString("phoneNumber", userEntity.phone)
                                        withString("phoneCountryCode", userEntity.phoneCountry)
                                        withString("password", passwordInput.text.toString().removeSpace())
                                    }
                                }
                            }
                        }
                        // Suspension details arrive in the error data and are parsed by
                        // dealSuspend.
                        ErrorCode.ERROR_ACCOUNT_SUSPENDED.code ->{
                            dealSuspend(it.data)
                        }
                        // Both an expired password and this second code send the user to the reset
                        // page, flagged as an expiry and prefilled with the typed email.
                        ErrorCode.ERROR_PASSWORD_EXPIRED.code, ErrorCode.ERROR_LOGGED_A_YEAR.code ->{
                            go("/sign/ForgotPassword") {
                                withBoolean("is_password_expired", true)
                                withString("key_email_input", emailInput.text.toString())
                            }
                        }
                        else -> {
                            map["Error"] = "other"
                            ToastUtils.textToast(it.message)
                        }
                    }
                    AnalysisHelper.logEvent("Failed", map)

                    dismissLoading()
                }))
        }
    }

    /**
     * Opens the main tab with no transition animation and OPEN_FROM_LOGIN set, passing finish() as
     * the callback argument to go.
     */
    internal fun goToMainPage(){
        go("/main/mainTab", this, {
                    finish()
        }
        ) {
            withTransition(0, 0)
            withBoolean("OPEN_FROM_LOGIN", true)
        }
    }

    /**
     * Uses the cached token when one exists; otherwise it asks Firebase and caches a successful
     * result. onSuccess runs after completion whether or not the fetch succeeded, so login always
     * proceeds, possibly with an empty token.
     */
    private fun getFireBaseToken(onSuccess: () -> Unit) {
        val token = SharedPreferenceUtil.get("KEY_FIRE_BASE_TOKEN", "")
        if (TextUtils.isEmpty(token)) {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (task.isSuccessful)
                        SharedPreferenceUtil.put("KEY_FIRE_BASE_TOKEN", task.result, false)
                    onSuccess()

                }
        } else {
            onSuccess()
        }
    }

    /**
     * A new code request replaces twoFactorKey, so the next submission pairs the entered code with
     * the latest key; loading is hidden in over, whatever the outcome.
     */
    private fun getVerifyEmailCode(){
        ApiService.getApi().getEmailVerifyCode(emailInput.text.toString().removeSpace())
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, success = {
                twoFactorKey = it.key
            }, failed = { ToastUtils.textToast(it.message) }, over = {
                dismissLoading()
            }))
    }
    /**
     * The first lambda resubmits login with the entered code and the current twoFactorKey,
     * dismissing the dialog only on success and leaving it open on failure; the second requests a
     * new code; the third opens feedback with the email.
     */
    internal fun showVerifyEmailDialog(){
        verifyEmailDialog = VerifyEmailDialog(this, this, emailInput.text.toString().removeSpace(),{
            login(verifyCode = it, verifyKey = twoFactorKey, loginSuccess = {
                verifyEmailDialog?.dismiss()
            }, loginFailed = {
                dismissLoading()
            })
        }, {
            getVerifyEmailCode()
        }, {
            go("/setting/feedback"){
                withString("email", emailInput.text.toString().removeSpace())
            }
        }).apply { show() }
    }

    /**
     * The default handling finishes this screen first, then the splash route is opened.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        ARouter.getInstance().build("/sign/splash").navigation()
    }

    /**
     * data is a Gson-parsed map in which JSON numbers arrive as Double, hence the casts followed
     * by toInt(); a JSON 1 arrives as 1.0 and becomes 1. The gesture pictures, key and video flag
     * are read only for the verify variant of the code, while disableVerify is read in every case.
     */
    internal fun dealSuspend(data: Any?){
        var needVerify = false
        var verifyKey: String? = null
        var gesturePic: String? = null
        var gestureVerticalPic: String? = null
        var gestureHorizontalPic: String? = null
        var disableVerify = 0
        var hiddenVideo = 0
        if(data != null){
            val pair = data as LinkedTreeMap<String, Any?>
            val temp = pair["errCode"] as Double
            if(temp.toInt() == ErrorCode.ERROR_ACCOUNT_SUSPENDED_VERIFY.code){
                needVerify = true
                gesturePic = pair["gesturePic"] as String?
                gestureVerticalPic = pair["gestureVerticalPic"] as String?
                gestureHorizontalPic = pair["gestureHorizontalPic"] as String?
                verifyKey = pair["key"] as String?
                if(pair.containsKey("hiddenVerifyVideo")){
                    hiddenVideo = (pair["hiddenVerifyVideo"] as Double).toInt()
                }
            }
            if(pair.containsKey("disableVerify")){
                disableVerify = (pair["disableVerify"] as Double).toInt()
            }
        }
        // The route is wrapped in a callback so that it reads isNotRightCountry only after
        // fromDevelopedCountry has updated it.
        onCountryChecked = {
        go("/account/suspended") {
            withString("your email", emailInput.text.toString())
            withBoolean("need_verify", needVerify)
            // An empty horizontal picture falls back to gesturePic, but a null one stays null,
            // because null?.isEmpty() is not true; for example "" gives gesturePic and null gives
            // null. The vertical picture follows the same rule.
            withString("gesture_pic", if(gestureHorizontalPic?.isEmpty() == true) gesturePic else gestureHorizontalPic)
            withString(
                "gesture_vertical_pic",
                if (gestureVerticalPic?.isEmpty() == true) gesturePic else gestureVerticalPic
            )
            withString("verify_key", verifyKey)
            withInt("disable_verify", disableVerify)
            withInt("hidden_Video", hiddenVideo)
            withBoolean("is_not_right_country", isNotRightCountry)
        }
        }
        // Starts the country check, whose completion fires onCountryChecked and so opens the
        // suspension page.
        fromDevelopedCountry()
    }

    /**
     * Success and failure both invoke onCountryChecked, so the suspension page opens even when the
     * check fails, with isNotRightCountry left unchanged.
     */
    private fun fromDevelopedCountry(){
        ApiService.getApi().checkFromDeveloped()
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(
                success = {
                    isNotRightCountry = it.result
                    onCountryChecked?.invoke()
                }, failed = {
                    Flog.e(it.message)
                    onCountryChecked?.invoke()
                }
            ))
    }

    /*---------------------------------  re-captcha  --------------------------------------------*/

    private var TAG = "LoginActivity"

    /**
     * Only a non-empty token triggers login, passed as reCaptchaKey; failures are only logged and
     * tvRobot stays visible for another try. Listeners registered with the activity are removed
     * when it stops.
     */
    private fun verifyRecaptcha(key: String) {

        Log.d(TAG, "verifyRecaptcha: $key")

        val task = SafetyNet.getClient(this).verifyWithRecaptcha(key)
        task.addOnSuccessListener(this) { response ->
            val token = response.tokenResult
            if (response.tokenResult?.isNotEmpty() == true) {
                login(token)
                Log.d(TAG, "verifyRecaptcha success")
            }
        }.addOnFailureListener(this) { e ->
            if (e is ApiException) {
                val apiException = e
                Log.d(
                    TAG,
                    "verifyRecaptcha Error:" + e.printStackTrace() + " " + CommonStatusCodes.getStatusCodeString(apiException.statusCode)
                )
            } else {
                Log.d(TAG, "verifyRecaptchaError: ${e.message}")
            }
        }
    }


    /**
     * Forces fontScale to 1.0 on every access and writes it back into the Resources, so the system
     * font-size setting does not scale text on this screen.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        val configuration = resources.configuration
        configuration.fontScale = 1.0f
        resources.updateConfiguration(configuration, resources.displayMetrics)
        return resources
    }

    /**
     * Hands the action to ReactiveDialog and shows it through the support fragment manager.
     */
    internal fun showReactiveDialog(function: () -> Unit) {
        ReactiveDialog(function).show(supportFragmentManager)
    }

    /**
     * Reactivates the account with the typed credentials, with spaces removed. On success it
     * stores the user and opens the main tab the same way as goToMainPage; on failure it clears
     * the user and shows the server message.
     */
    internal fun enableAccount() {
        ApiService.getApi()
            .enableAccount(passwordInput.text.toString().removeSpace(), emailInput.text.toString().removeSpace())
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, success = {
                UserManager.getInstance().user = it
                go("/main/mainTab", this, {
                    finish()
                }, {
                    withTransition(0, 0)
                    withBoolean("OPEN_FROM_LOGIN", true)
                })
            }, failed = {
                UserManager.getInstance().user = null
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * With verifyEmail off, only null is rejected, so even text that is not an address passes.
     */
    private fun isValidEmail(target: CharSequence?): Boolean {
        return if (verifyEmail) {
            target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches()
        } else {
            target != null
        }
    }

    companion object {
        /**
         * Used both as the request code and as the result code that onActivityResult expects from
         * the Google login screen.
         */
        private val REQUEST_CODE_GOOGLE = 1001
    }
}

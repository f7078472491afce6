package com.ralrofen.sign.activity

import android.graphics.Rect
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.LockPatternUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.sign.R
import com.ralrofen.common.R as CommonR

/**
 * Two-factor sign-in of an account with a phone number, opened by LoginActivity with the email,
 * password, phone number and country code: a code is texted to the phone, and sign-in is repeated
 * with it; then the app opens as after a normal sign-in.
 */
@Route(path = "/sign/verifyIdentity")
class VerifyIdentityActivity : BaseActivity() {

    private val tvPhone by bind<TextView>(R.id.tv_verify_identity_phone)
    private val btnSend by bind<Button>(R.id.btn_verify_identity_send)
    private val etCode by bind<EditText>(R.id.et_verify_identity_code)
    private val btnVerify by bind<Button>(R.id.btn_verify_identity_verify)

    private val email by lazy { intent.getStringExtra("email").orEmpty() }
    private val password by lazy { intent.getStringExtra("password").orEmpty() }

    /** Key of the last code sent; sent back to signIn together with the code. */
    private var verifyKey = ""

    override fun getLayoutId(): Int = R.layout.activity_verify_identity

    override fun initView() {
        toolbar.left(CommonR.drawable.icon_back, Rect(16, 15, 10, 15)).click { finish() }
        toolbar.center(getString(CommonR.string.verify_identity_title), CommonR.color.text_theme)
        val phone = intent.getStringExtra("phoneNumber").orEmpty()
        // Only the last 4 digits are shown, e.g. +1 ******0142.
        tvPhone.text = getString(
            CommonR.string.verify_identity_phone,
            "+${intent.getStringExtra("phoneCountryCode").orEmpty()} ******${phone.takeLast(4)}"
        )
        btnVerify.isEnabled = false
        etCode.doAfterTextChanged { btnVerify.isEnabled = verifyKey.isNotEmpty() && !it.isNullOrBlank() }
        btnSend.click { sendCode() }
        btnVerify.click {
            hiddenInputMethod(this)
            signIn(etCode.text.toString().trim())
        }
    }

    private fun sendCode() {
        ApiService.getApi().getTwoFactorPhoneCode(email, password)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, success = {
                verifyKey = it.key
                btnSend.setText(CommonR.string.verify_identity_resend)
                btnVerify.isEnabled = etCode.text.isNotBlank()
                ToastUtils.textToast(getString(CommonR.string.verify_identity_code_sent))
            }, failed = { ToastUtils.textToast(it.message) }))
    }

    private fun signIn(code: String) {
        ApiService.getApi()
            .signIn(email, password, SharedPreferenceUtil.get("KEY_FIRE_BASE_TOKEN", ""), null, code, verifyKey)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber<Any>(this, success = {
                UserManager.getInstance().user = JsonUtil.convert(JsonUtil.toJson(it), UserEntity::class.java)
                // As after a sign-in on LoginActivity: the pattern guide first when the app needs
                // a lock pattern and none is saved, else the main page; the sign-in screens close.
                ActivityStackManager.getInstance().clearTask(this)
                if (boolean(CommonR.bool.app_has_pattern_lock) && !LockPatternUtils(this).savedPatternExists()) {
                    go("/setting/lock_pattern_guide")
                } else {
                    go("/main/mainTab", this) {
                        withTransition(0, 0)
                        withBoolean("OPEN_FROM_LOGIN", true)
                    }
                }
                finish()
            }, failed = {
                UserManager.getInstance().user = null
                // The server asks for a code again when the one sent back is wrong.
                if (it.code == ErrorCode.ERROR_NEED_VERIFY_TWO_FACTOR_CODE.code) {
                    ToastUtils.textToast(ErrorCode.ERROR_VERIFY_CODE_WRONG.message)
                } else {
                    ToastUtils.textToast(it.message)
                }
            }))
    }
}

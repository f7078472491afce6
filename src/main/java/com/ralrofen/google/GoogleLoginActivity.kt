/*
 * STAND-IN for Google Sign-In (play-services-auth is not served): a plain screen where the user
 * types the Google account to use, answering the way the app's callers read a Google sign-in
 * result. It is not Google's code and talks to no Google service.
 */
package com.ralrofen.google

import android.content.Intent
import android.graphics.Rect
import android.util.Patterns
import android.widget.Button
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.R
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import java.util.Locale
import java.util.UUID

/**
 * Opened for a result by LoginActivity, RegisterOneFragment and SettingFragment (request code
 * 1001). Picking an account finishes with result code [RESULT_GOOGLE_ACCOUNT] (the callers
 * compare it with their request code) and extras "uid" (the account's Google id: "google-" and
 * the part of the address before "@"), "idToken" (a fresh token) and "email". Back cancels.
 */
@Route(path = "/google/googleLogin")
class GoogleLoginActivity : BaseActivity() {

    private val etAccount by bind<EditText>(R.id.et_google_account)
    private val btnContinue by bind<Button>(R.id.btn_google_continue)

    override fun getLayoutId(): Int = R.layout.activity_google_login

    override fun initView() {
        toolbar.left(R.drawable.icon_back, Rect(16, 15, 10, 15)).click { finish() }
        toolbar.center(getString(R.string.google_login_title), R.color.text_theme)
        btnContinue.isEnabled = false
        etAccount.doAfterTextChanged {
            btnContinue.isEnabled = Patterns.EMAIL_ADDRESS.matcher(it.toString().trim()).matches()
        }
        btnContinue.click {
            val email = etAccount.text.toString().trim()
            setResult(RESULT_GOOGLE_ACCOUNT, Intent()
                .putExtra("uid", "google-" + email.substringBefore('@').lowercase(Locale.ROOT))
                .putExtra("idToken", UUID.randomUUID().toString())
                .putExtra("email", email))
            finish()
        }
    }

    companion object {
        const val RESULT_GOOGLE_ACCOUNT = 1001
    }
}

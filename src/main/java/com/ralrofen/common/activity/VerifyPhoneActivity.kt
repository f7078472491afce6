package com.ralrofen.common.activity

import android.content.Intent
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.dialog.PhoneNumberDialog
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity

/**
 * The phone number check ([PhoneNumberDialog]: number, code sent, code checked) as a screen of its
 * own. It may be skipped; when it closes, a new account ("is_register") goes on to the main page.
 */
@Route(path = "/verify/phone")
class VerifyPhoneActivity : BaseActivity() {

    override fun initView() {
        val dialog = PhoneNumberDialog(this, true)
        dialog.setOnDismissListener {
            if (intent.getBooleanExtra("is_register", false)) go("/main/mainTab", this) {
                withFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                withBoolean("key_from_register", true)
            }
            finish()
        }
        dialog.show()
    }
}

/*
 * Lets the user enter a reason and then disable or delete their account from a bottom dialog,
 * using a password read from the intent extra "disable_account_password". initView sets up the
 * toolbar and buttons. The confirm button reads the reason text and opens the dialog. Each dialog
 * callback sends one API request through RxUtil.ioMain() with a loading indicator, and signs the
 * user out when that request succeeds.
 */
package com.ralrofen.setting.activity

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.setting.R
import com.ralrofen.setting.dialog.DeleteAccountBottomDialog

class DeleteAccountOtherActivity : BaseActivity() {

    private val etContent : EditText by bind(R.id.etContent)
    private val confirm : TextView by bind(R.id.confirm)
    private val goProfile : Button by bind(R.id.btn_to_profile)

    override fun getLayoutId() = R.layout.activity_delete_account_other

    override fun initView() {
        // orEmpty turns a missing extra into an empty string. The click lambdas below capture this
        // value.
        var getPwd = intent.getStringExtra("disable_account_password").orEmpty()
        if (getPwd.isEmpty()) getPwd = ""
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }

        toolbar.center(
            string(com.ralrofen.common.R.string.setting_delete_account),
            com.ralrofen.common.R.color.text_theme,
            maxLines = 1
        )
        // The reason is read when the button is tapped, so it holds whatever text the field has at
        // that moment.
        confirm.click { showDialog(etContent.text.toString(), getPwd) }
        goProfile.click {
            go("/profile/edit")
        }
    }

    private fun showDialog(reason: String, getPwd: String) {
        // The first callback disables the account and the second deletes it. Both use the same
        // reason and password.
        DeleteAccountBottomDialog(
            this,
            {
                disableAccount(reason, getPwd)
            },
            {
                deleteAccount(reason, getPwd)
            }
        ).show()
    }

    private fun deleteAccount(reason: String, getPwd: String) {
        // The password is passed first and the reason second.
        ApiService.getApi()
            .deleteAccount(getPwd, reason)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                // Sign-out runs only in the success callback. The error callback is empty.
                UserManager.instance.signOut()
            }, {
            }))
    }

    private fun disableAccount(reason: String, getPwd: String) {
        ApiService.getApi()
            .disableAccount(getPwd, reason)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                UserManager.instance.signOut()
            }, {
            }))
    }

}

/*
 * Last step of account deletion: reads the password and reason passed from DeleteAccountActivity
 * and offers two buttons that send the same request, differing only in the permanently flag.
 * deleteAccount runs the API call with RxUtil.ioMain and shows a loading state while it runs. On
 * success it signs the user out through UserManager. On error it only shows the message as a
 * toast, and the user stays on this screen.
 */
package com.ralrofen.setting.activity

import android.view.Gravity
import android.view.View
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.setting.R

class DeleteAccountConfirmActivity : BaseActivity() {
    private lateinit var password: String
    private var deleteReason: String = ""

    override fun getLayoutId() = R.layout.activity_delete_account_confirm

    override fun initView() {

        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(
                string(com.ralrofen.common.R.string.setting_disable_delete),
                com.ralrofen.common.R.color.text_theme,
                gravity = Gravity.CENTER_HORIZONTAL
        )
        // Missing extras become empty strings rather than causing a failure, and are sent to the
        // server as they are.
        password = intent.getStringExtra("disable_account_password") ?: ""
        deleteReason = intent.getStringExtra("delete_account_reason") ?: ""

        initListener()
    }

    private fun initListener() {
        findViewById<View>(R.id.tvPermanentlyDelete)
                .click {
                    // tvPermanentlyDelete sends permanently = 1 and btnConfirm sends 0, with the
                    // rest of the request identical.
                    deleteAccount(deleteReason, password, 1)
                }

        findViewById<View>(R.id.btnConfirm)
                .click {
                    deleteAccount(deleteReason, password, 0)
                }
    }

    private fun deleteAccount(reason: String, password: String, permanently: Int) {
        // The API takes password before reason, the reverse of this method's parameter order.
        ApiService.getApi().deleteAccount(password, reason, permanently)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber<BooleanEntity>(this@DeleteAccountConfirmActivity,
                        onSuccess = {
                            UserManager.getInstance().signOut()
                        },
                        onError = {
                            ToastUtils.textToast(it.message)
                        }))
    }
}

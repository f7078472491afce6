/*
 * Sends a verification code to the cached user's email, then submits the key from that response
 * together with the typed code. Sending must come first: key stays empty until a send succeeds,
 * and verify() makes no request without it. On success the cached user is marked verified,
 * VerifyEmailSuccessEvent is posted and the screen closes. Errors from either request show the
 * server message and keep the screen open.
 */
package com.ralrofen.user.activity

import android.widget.EditText
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.event.VerifyEmailSuccessEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R

/** Verifies my email address: a code is sent to it, and the code entered here verifies it. */
@Route(path = "/user/verifyEmail")
class VerifyEmailActivity : BaseActivity() {
    private val tvEmail: TextView by bind(R.id.tv_verify_email_address)
    private val etCode: EditText by bind(R.id.et_verify_email_code)
    /**
     * Key returned by the latest successful send; it ties the typed code to that send, and each
     * newer send replaces it.
     */
    private var key = ""

    override fun getLayoutId(): Int = R.layout.activity_verify_email

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(getString(R.string.label_verify_email_down))
        // The address is read once here; the same value is shown and used for every send.
        val email = UserManager.getInstance().user?.email.orEmpty()
        tvEmail.text = email
        findViewById<TextView>(R.id.tv_verify_email_send).click {
            ApiService.api.getEmailVerifyCode(email).compose(RxUtil.ioMain()).compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    key = it.key
                    ToastUtils.textToast(getString(R.string.label_verify_email_sent, email))
                }, { ToastUtils.textToast(it.message) }))
        }
        findViewById<TextView>(R.id.tv_verify_email_submit).click { verify() }
    }

    private fun verify() {
        val code = etCode.text.toString().trim()
        // Both a key from a successful send and a non-blank code are needed before the request is
        // made.
        if (key.isEmpty() || code.isEmpty()) {
            ToastUtils.textToast(getString(R.string.label_verify_email_need_code))
            return
        }
        ApiService.api.verifyEmail(key, code).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                // Only the cached user's flag is set, so screens reading it see the address as
                // verified.
                UserManager.getInstance().user?.emailVerified = 1
                EventBusHelper.post(VerifyEmailSuccessEvent())
                finish()
            }, { ToastUtils.textToast(it.message) }))
    }
}

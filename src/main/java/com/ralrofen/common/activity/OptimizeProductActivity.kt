/*
 * Takes the user's product feedback from a text box and sends it to the server. On success it
 * stores in shared preferences that the user submitted and when, thanks the user and closes the
 * screen. On failure the user can try again.
 */
package com.ralrofen.common.activity

import android.widget.Button
import android.widget.EditText
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.R
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.toast

/**
 * Product-improvement feedback, opened from the rate-the-product dialog: the text is sent to the
 * server; a sent suggestion counts as the dialog's "submit".
 */
@Route(path = "/common/optimizeProduct")
class OptimizeProductActivity : BaseActivity() {

    private val etContent by bind<EditText>(R.id.et_optimize_content)
    private val btnSubmit by bind<Button>(R.id.btn_optimize_submit)

    override fun getLayoutId(): Int = R.layout.activity_optimize_product

    override fun initView() {
        btnSubmit.click {
            // The text is trimmed first, so whitespace-only input counts as empty: nothing is sent
            // and the button stays enabled.
            val content = etContent.text.toString().trim()
            if (content.isEmpty()) return@click
            // The button is disabled before the request so a second tap can't send the same text
            // twice. The error callback turns it back on so the user can retry.
            btnSubmit.isEnabled = false
            ApiService.api.sendProductFeedback(content).compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(this, success = {
                    SharedPreferenceUtil.put("KEY_CLICK_SUBMIT", true)
                    SharedPreferenceUtil.put("KEY_SHOW_COMMENT_FEEDBACK_TIME", System.currentTimeMillis())
                    toast(getString(R.string.main_optimize_thanks))
                    finish()
                }, error = {
                    btnSubmit.isEnabled = true
                }))
        }
    }
}

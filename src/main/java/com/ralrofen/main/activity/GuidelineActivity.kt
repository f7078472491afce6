package com.ralrofen.main.activity

import android.graphics.Rect
import android.widget.Button
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.R
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click

/**
 * The community guidelines to accept. Signed out (sign-up from LoginActivity), accepting opens
 * the register flow; signed in (ForceVerifyManager, while agreeGuidelines is 0), accepting is
 * saved on the profile.
 */
@Route(path = "/main/guideline")
class GuidelineActivity : BaseActivity() {

    private val btnAgree by bind<Button>(R.id.btn_guideline_agree)

    override fun getLayoutId(): Int = R.layout.activity_guideline

    override fun initView() {
        toolbar.left(R.drawable.icon_back, Rect(16, 15, 10, 15)).click { onBackPressed() }
        toolbar.center(getString(R.string.mm_safety_item7_Community_Guidelines), R.color.text_theme)
        btnAgree.click {
            if (UserManager.getInstance().isLogin()) agree() else signUp()
        }
    }

    private fun agree() {
        ApiService.api.updateProfile(mapOf("user[agreeGuidelines]" to 1))
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, success = {
                UserManager.getInstance().user = it
                finish()
            }, failed = { ToastUtils.textToast(it.message) }))
    }

    /** The same register route LoginActivity opens when the guidelines don't come first. */
    private fun signUp() {
        if (boolean(R.bool.need_new_register)) {
            go("/sign/registerDesign")
        } else {
            go("/sign/register") {
                withString("Key_Page_Open_From", "Login_Page")
            }
        }
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // LoginActivity closed itself when it opened this page for sign-up: back returns there.
        if (!UserManager.getInstance().isLogin()) go("/sign/login")
    }
}

/*
 * Confirmation screen for disabling the account, routed at /setting/disable_account. It reads the
 * password from the same intent extra and shows a title in either the toolbar or a subtitle view,
 * depending on font scale. It also builds a two-part tip text. The confirm button sends a disable
 * request with an empty reason and signs out on success. The delete link opens
 * /setting/delete_account, passes the password along under the same key, and calls finish() in
 * that same block.
 */
package com.ralrofen.setting.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.widget.TextView
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.setting.R

@Route(path = "/setting/disable_account")
class DisableAccountActivity : BaseActivity() {

    private val confirm : TextView by bind(R.id.confirm)
    private val subTitle : TextView by bind(R.id.tv_disable_sub_title)
    private val deleteAccount : TextView by bind(R.id.tvDeleteAccount)
    private val tips4 : TextView by bind(R.id.tv_disable_tip4)

    override fun getLayoutId() = R.layout.activity_disable_account

    override fun initView() {
        var getPwd = intent.getStringExtra("disable_account_password").orEmpty()
        if (getPwd.isEmpty()) getPwd = ""
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        val fontScale = UserManager.instance.userSetFontScale
        // A scale above 1 (for example 1.15) shows the subtitle view and gives the toolbar no
        // centered title. At 1 or below, the toolbar title is used instead, with up to two lines
        // at size 16.
        if (fontScale > 1f) {
            subTitle.visible()
        } else {
            toolbar.center(
                string(com.ralrofen.common.R.string.setting_disable_account),
                com.ralrofen.common.R.color.text_theme,
                maxLines = 2,
                textSize = 16f
            )
        }
        confirm.click { disableAccount(getPwd) }
        deleteAccount.click { go("/setting/delete_account") { withString("disable_account_password", getPwd); finish() } }
        // tip_4 is added first and tip_5 after it. Only tip_5 gets the theme colour through
        // config.
        tips4.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.setting_disable_account_tip_4), true)
            addText(string(com.ralrofen.common.R.string.setting_disable_account_tip_5), true) {
                config(color(com.ralrofen.libs.R.color.text_theme), false, true)
            }
        }
    }

    private fun disableAccount(getPwd: String) {
        ApiService.getApi()
            .disableAccount(getPwd, "")
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                UserManager.instance.signOut()
            }, {
            }))
    }

}

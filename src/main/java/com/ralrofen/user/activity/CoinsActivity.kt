/*
 * Shows the coins of the user named in the "userId" extra, or of the signed-in user otherwise,
 * read from a fresh profile request each time the screen opens.
 */
package com.ralrofen.user.activity

import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.user.R

/** The coins left to user "userId" (the signed-in user by default), as the server's profile has them. */
@Route(path = "/user/coins")
class CoinsActivity : BaseActivity() {
    private val tvBalance: TextView by bind(R.id.tv_coins_balance)

    override fun getLayoutId(): Int = R.layout.activity_user_coins

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(getString(R.string.label_my_coins))
        // With neither an extra nor a cached user, the screen stays open with no request made and
        // the balance left unset.
        val userId = intent.getStringExtra("userId") ?: UserManager.getInstance().user?.userId ?: return
        // Only the coins field of the returned profile is used.
        ApiService.api.getProfileInfo(userId, 0).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(this, { user ->
            tvBalance.text = getString(R.string.label_coins_left, user.coins)
        }))
    }
}

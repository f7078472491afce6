package com.ralrofen.user.activity

import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.libs.BaseActivity

/**
 * Stand-in for Instagram's web sign-in (an outside page this app only hosts): it says so and goes
 * back without a result, so the caller keeps its state.
 */
@Route(path = "/user/instagramWebOauth")
class InstagramWebOauthActivity : BaseActivity() {
    override fun getLayoutId(): Int = 0

    override fun initView() {
        setContentView(TextView(this).apply {
            id = com.ralrofen.user.R.id.tv_instagram_oauth
            text = getString(com.ralrofen.user.R.string.label_instagram_oauth_unavailable)
            setPadding(48, 48, 48, 48)
        })
    }
}

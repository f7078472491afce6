/*
 * Shows one user's moments in a moments-list fragment, or hands the same extras to the user blog
 * screen when asked. The profile id comes from the first usable key.
 */
package com.ralrofen.moment.ui.moments

import androidx.core.os.bundleOf
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.moment.R
import com.ralrofen.moment.ui.merge.AllFragment

/**
 * One user's moments: "key_profile_id" (or the user id as "userId" / "key_user_id"), titled with
 * "key_title_name".
 */
@Route(path = "/moment/userMoment")
class UserMomentActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_user_moment

    override fun initView() {
        // "key_go_to_blog": the user's blog posts instead of the moments.
        if (intent.getBooleanExtra("key_go_to_blog", false)) {
            // All extras go on to the blog screen, and this screen closes before building any
            // views.
            go("/blog/userBlog", this, param = { with(intent.extras) })
            finish()
            return
        }
        // An int key_profile_id other than 0 wins. Otherwise userId, then key_user_id, is parsed
        // as a number. For example, key_user_id "42" gives 42, and "abc" or nothing gives 0.
        val profileId = intent.getIntExtra("key_profile_id", 0).takeIf { it != 0 }
            ?: (intent.getStringExtra("userId") ?: intent.getStringExtra("key_user_id"))?.toIntOrNull() ?: 0
        getToolbar().left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        // Without key_title_name the title falls back to a string resource.
        getToolbar().center(intent.getStringExtra("key_title_name") ?: getString(R.string.label_my_moments_tips), com.ralrofen.common.R.color.text_theme)
        // The null check keeps a restored fragment from being added twice. The fragment gets only
        // the resolved profile id.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) supportFragmentManager.beginTransaction()
            .add(R.id.container, AllFragment().apply { arguments = bundleOf("key_profile_id" to profileId) })
            .commit()
    }
}

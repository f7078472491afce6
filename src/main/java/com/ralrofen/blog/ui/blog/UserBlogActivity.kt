/*
 * Shows one user's blog list by reading a profile id and optional title from the launching intent
 * and hosting a BlogFragment bound to that id. The toolbar title depends on whether the id matches
 * the logged-in user's id. The profile id must be read before the lazily built fragment is first
 * touched. Activity results are passed on to the fragment.
 */
package com.ralrofen.blog.ui.blog

import android.content.Intent
import androidx.core.os.bundleOf
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.blog.R
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import java.util.Locale

/**
 * 个人博客列表
 */
@Route(path = "/blog/userBlog")
class UserBlogActivity : BaseActivity() {

    /**
     * Reuses a fragment already in the container, as after recreation, or else builds one. Being
     * lazy, it reads profileId only on first access, which in initView comes after the intent is
     * read.
     */
    private val blogFragment: BlogFragment by lazy { supportFragmentManager.findFragmentById(R.id.container) as? BlogFragment ?: BlogFragment().apply {
        arguments = bundleOf("key_profile_id" to profileId)
    }}

    private var profileId: Int = 0;

    override fun getLayoutId() = R.layout.activity_user_blog_list

    override fun initView() {
        profileId = intent.getIntExtra("key_profile_id", 0)
        val title = intent.getStringExtra("key_title_name")
        // Throws if no user is logged in.
        val isMine = profileId == UserManager.getInstance().user!!.userId.toInt()
        val toolbar = getToolbar()
        toolbar.left(R.drawable.icon_back)
            .click { finish() }
        // When profileId is 0 and not the user's own, the toolbar center is left unset.
        if (isMine) {
            if (title.isNullOrEmpty()) {
                toolbar.center(string(R.string.label_my_blogs), R.color.text_theme)
            } else {
                toolbar.center(string(R.string.user_s_blogs, title).toUpperCase(Locale.getDefault()), R.color.text_theme)
            }
        } else if (profileId != 0) {
            if (title.isNullOrEmpty()) {
                toolbar.center(string(R.string.label_blogs), R.color.text_theme)
            } else{
                toolbar.center(string(R.string.user_s_blogs, title).toUpperCase(Locale.getDefault()), R.color.text_theme)
            }
        }
        // Skips adding when the fragment was found already attached, so it is never added twice.
        if (!blogFragment.isAdded) supportFragmentManager
            .beginTransaction()
            .add(R.id.container, blogFragment)
            .commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Lets the fragment react to results of screens launched through this activity.
        blogFragment.onActivityResult(requestCode, resultCode, data)
    }
}

/*
 * Shows the blogs for one hashtag: the toolbar displays the tag title, and a BlogFragment is given
 * the tag id. The title and id are read from intent extras, and onNewIntent reads them again so
 * the screen can switch tags when it is reused. Each call to initFragment replaces the fragment in
 * R.id.container with a new one built from the current hashTagId.
 */
package com.ralrofen.blog.ui.tag

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent

import androidx.core.os.bundleOf

import com.ralrofen.blog.R
import com.ralrofen.blog.ui.blog.BlogFragment
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click

@Route(path = "/blog/hashTagBlogs")
class HashTagBlogActivity : BaseActivity() {
    private var hashTagTitle = ""
    private var hashTagId = ""

    override fun getLayoutId(): Int = R.layout.activity_hashtag_blog
    /**
     * The extras are read here, before initView runs, so the toolbar title and the fragment
     * arguments are set when the view is built.
     */
    override fun initBeforeSetContent() {
        super.initBeforeSetContent()
        hashTagTitle = intent.getStringExtra("blog/hashTagBlog/title") ?: ""
        hashTagId = intent.getStringExtra("blog/hashTagBlog/id") ?: ""
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center(hashTagTitle, com.ralrofen.common.R.color.text_theme)
        initFragment()
    }

    private fun initFragment() {
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.container,
                BlogFragment().apply {
                    // The fragment gets the tag id and a "key_profile_id" of 0 in its arguments.
                    arguments = bundleOf(
                        "blog/hashTagBlog/id" to this@HashTagBlogActivity.hashTagId,
                        "key_profile_id" to 0
                    )
                },
            )
            .commit()
    }

    /**
     * getIntent is not updated here, so the fields, not intent, hold the current tag. The center
     * container is emptied first so that only the new title stays in the toolbar.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            hashTagTitle = intent.getStringExtra("blog/hashTagBlog/title") ?: ""
            hashTagId = intent.getStringExtra("blog/hashTagBlog/id") ?: ""
            toolbar.mCenterContainer.removeAllViews()
            toolbar.center(hashTagTitle, com.ralrofen.common.R.color.text_theme)
            initFragment()
        }
    }
}

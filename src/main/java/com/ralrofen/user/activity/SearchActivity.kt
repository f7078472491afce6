/*
 * Hosts BrowseFragment directly in the window's content view, giving the browse pages a screen of
 * their own with a back button.
 */
package com.ralrofen.user.activity

import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.discover.fragment.BrowseFragment
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click

/** "/search/SearchActivity": the discover tab's browse pages (search first) on a screen of its own. */
@Route(path = "/search/SearchActivity")
class SearchActivity : BaseActivity() {

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        // A recreated activity gets its fragment back from the manager, so this check keeps a
        // second BrowseFragment from being added on top of it.
        if (supportFragmentManager.findFragmentById(android.R.id.content) == null) {
            val browse: Fragment = BrowseFragment()
            supportFragmentManager.beginTransaction().replace(android.R.id.content, browse).commitAllowingStateLoss()
        }
    }
}

/*
 * Hosts two paged tabs for managing photo access and shared photos, with their titles in a custom
 * indicator above the pager. initView sets up the toolbar and fills the fragment list. It then
 * hands the titles, the fragments, this activity's fragment manager and its lifecycle to
 * bindTitle2Indicator.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.extend.CustomMasonRecyclerIndicatorView
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R
import com.ralrofen.user.fragment.ManagePhotoAccessFragment
import com.ralrofen.user.fragment.SharedPhotoFragment

@Route(path = "/user/ManagePhotoAccess")
class ManagePhotoAccessActivity : BaseActivity() {

    private val topView by bind<CustomMasonRecyclerIndicatorView>(R.id.topView)
    private val contentVP by bind<ViewPager2>(R.id.vpContent)

    private val fragmentList = ArrayList<BaseFragment>()
    /**
     * Built on first use, when initView converts it to a list for the indicator.
     */
    private val titleList by lazy { ManagePhotoAccessTitleList() }
    override fun getLayoutId(): Int {
        return R.layout.activity_manage_photo_access
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(string(R.string.manage_access))
        // Must run before the binding below, which receives fragmentList.
        initFragments()
        contentVP.bindTitle2Indicator(
            indicator = topView,
            indicatorStrings = titleList.toList(),
            fragmentList = fragmentList,
            fragmentManager = supportFragmentManager,
            hostLifecycle = lifecycle,
            layoutRes = R.layout.manage_photo_tab_layout_title
        )
    }

    private fun initFragments() {
        // Clearing first keeps the list at exactly two pages if this runs again.
        fragmentList.clear()
        fragmentList.add(ManagePhotoAccessFragment())
        fragmentList.add(SharedPhotoFragment())
    }
}

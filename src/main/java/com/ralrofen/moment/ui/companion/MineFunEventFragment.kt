/*
 * Hosts three tabs (attending, hosting and past) in a ViewPager2 tied to a tab indicator. Each tab
 * is a CompanionFragment given the current user's id and that tab's title. initView builds the
 * fragment list before binding the pager, because the binding reads it. setCurrentItem only moves
 * the pager after onResume has run once; earlier calls are dropped, not queued.
 */
package com.ralrofen.moment.ui.companion

import android.view.View
import androidx.core.os.bundleOf
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.string
import com.ralrofen.moment.R
import com.shizhefei.view.indicator.RecyclerIndicatorView

class MineFunEventFragment : BaseFragment() {

    /**
     * Becomes true on the first onResume and stays true; it gates setCurrentItem.
     */
    private var isInit = false
    private val vpContent by bind<ViewPager2>(R.id.vp_content)
    private val indicatorView by bind<RecyclerIndicatorView>(R.id.ivTop)
    private val fragmentList: ArrayList<BaseFragment> = ArrayList()


    private val titleList by lazy {
        mutableListOf<String>().apply {
            add(string(com.ralrofen.common.R.string.label_attending))
            add(string(com.ralrofen.common.R.string.label_hosting))
            add(string(com.ralrofen.common.R.string.label_past))
        }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_mine_fun_event

    override fun initView(root: View) {
        initFragments()
        initViewPager()
    }

    private fun initViewPager() {
        vpContent.bindTitle2Indicator(
            indicatorView,
            titleList,
            fragmentList,
            childFragmentManager,
            lifecycle,
            normalColor = com.ralrofen.common.R.color.color_888888,
            tabLayoutId = R.layout.custom_event_tab,
            selectedTextSize = 16,
            selectedFont = com.ralrofen.libs.R.font.mm_hind_semi_bold,
            normalFont = com.ralrofen.libs.R.font.mm_hind_semi_bold,
            onItemSelected = { _ -> }
        )
        // The limit equals the page count (3), so every tab stays alive and switching tabs does
        // not recreate them.
        vpContent.offscreenPageLimit = fragmentList.size
    }

    private fun initFragments() {
        // Clearing first keeps a repeated initView from doubling the pages.
        fragmentList.clear()
        titleList.forEach {
            val fragment = CompanionFragment()
            val user = UserManager.getInstance().user
            fragment.arguments = bundleOf(
                "key_profile_id" to user?.userId,
                "key_event_status" to it
            )
            fragmentList.add(fragment)
        }
    }

    override fun onResume() {
        super.onResume()
        isInit = true
    }

    fun setCurrentItem(index: Int) {
        if (isInit) {
            // false jumps straight to the page without the smooth scroll animation.
            vpContent.setCurrentItem(index, false)
        }
    }
}

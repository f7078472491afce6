/*
 * Builds the browse screen as indicator-titled tabs over a ViewPager2. The tab list is built once
 * in initView from bool resources: search is always added, and verified and premium tabs are added
 * when their flags are set. EventBus is registered in initView and unregistered in onDestroy, and
 * a basic-info update re-titles the verified tab. A sub-page route of browse jumps back to the
 * first tab. doFilter and doSortBy pass the call to the visible tab when that tab is an
 * IFilterProvider.
 */
package com.ralrofen.discover.fragment

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.discover.R
import com.ralrofen.discover.provider.IFilterProvider
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.shizhefei.view.indicator.RecyclerIndicatorView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.R as LibsR

class BrowseFragment : BaseFragment() {

    private val tlTop by bind<RecyclerIndicatorView>(R.id.tl_top)
    private val vpContent by bind<ViewPager2>(R.id.vp_content)
    /**
     * fragments and pageTitles are parallel lists, so the title at index i belongs to the fragment
     * at index i.
     */
    private val fragments: ArrayList<BaseFragment> = ArrayList()
    private val pageTitles: ArrayList<String> = ArrayList()

    override fun getLayoutResId(): Int = R.layout.fragment_browse

    override fun initView(root: View) {
        EventBusHelper.register(this)
        initFragments()
        initViewPager()

        PageManger.instance.subPage.observe(this) {
            // Sub-page changes are ignored unless the discover tab is the current main page.
            if (PageManger.instance.mainPage.value != "/discover/tabDiscover") return@observe

            when (it) {
                "/discover/browse" -> {
                    vpContent.currentItem = 0
                }
            }
        }
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    private fun initFragments() {
        pageTitles.add(string(CommonR.string.label_search))
        fragments.add(BigSearchFragment())

        if (boolean(CommonR.bool.browse_need_verified_list)) {
            if (boolean(CommonR.bool.browse_need_verified_list_by_gender)) {
                pageTitles.add(
                    string(
                        if (TypeConfig.instance.isFemale(UserManager.instance.user?.gender ?: 0)) CommonR.string.label_certified_male else CommonR.string.label_verified_female
                    )
                )
            } else {
                pageTitles.add(
                    string(CommonR.string.label_verified_millionaires)
                )
            }
            fragments.add(CertifiedFragment())
        }

        if (boolean(CommonR.bool.browse_need_premium_member_list)) {
            fragments.add(PremiumMemberFragment())
            pageTitles.add(string(CommonR.string.label_premium_member))
        }

        // With only the search tab there is nothing to switch between, so the indicator is hidden.
        if (fragments.size <= 1) {
            tlTop.gone()
        }
    }

    private fun initViewPager() {
        vpContent.bindTitle2Indicator(
            tlTop, pageTitles, fragments, childFragmentManager, lifecycle,
            selectedFont = LibsR.font.mm_hind_medium, normalFont = LibsR.font.mm_hind_medium,
            normalColor = CommonR.color.color_888888,
            normalTextSize = 15, selectedTextSize = 15
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateBasicInfoSuccessEvent) {
        // Index 1 holds the verified tab only when that flag is set, so both checks prevent a
        // premium tab sitting at index 1 from being renamed.
        if (pageTitles.size > 1 && boolean(CommonR.bool.browse_need_verified_list)) {
            if (boolean(CommonR.bool.browse_need_verified_list_by_gender)) {
                pageTitles[1] = string(
                    if (TypeConfig.instance.isFemale(UserManager.instance.user?.gender ?: 0)) CommonR.string.label_certified_male else CommonR.string.label_verified_female
                )
            } else {
                pageTitles[1] = string(CommonR.string.label_verified_millionaires)
            }
            // The title list is changed in place, so the indicator's adapter is told to redraw.
            tlTop.adapter?.notifyDataSetChanged()
        }
    }

    fun doFilter(view: View) {
        // The size check covers a current page index beyond the list, and tabs that are not
        // IFilterProvider are ignored.
        if (fragments.size > vpContent.currentItem && fragments[vpContent.currentItem] is IFilterProvider) {
            (fragments[vpContent.currentItem] as IFilterProvider).showFilter(view)
        }
    }

    /**
     * Uses the same guard as doFilter but opens the sort options.
     */
    fun doSortBy(view: View) {
        if (fragments.size > vpContent.currentItem && fragments[vpContent.currentItem] is IFilterProvider) {
            (fragments[vpContent.currentItem] as IFilterProvider).showSortBy(view)
        }
    }
}

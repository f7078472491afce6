/*
 * Shows three tabbed lists in a view pager tied to a tab indicator: blocked members, members
 * hidden from search and members hidden from messages. initView builds the toolbar and reads the
 * starting page from the intent. It then fills the fragment and title lists before binding them,
 * so both lists must be complete before initViewPager runs.
 */
package com.ralrofen.setting.activity

import com.alibaba.android.arouter.facade.annotation.Route
import androidx.viewpager2.widget.ViewPager2

import com.ralrofen.common.R as CommonR
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.R as LibsR
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.setting.R
import com.ralrofen.setting.fragment.BlockListFragment
import com.ralrofen.setting.fragment.HideFromMessageFragment
import com.ralrofen.setting.fragment.HideFromSearchListFragment
import com.shizhefei.view.indicator.RecyclerIndicatorView

@Route(path = "/setting/block_list")
class BlockListActivity : BaseActivity() {

    private val ivTop : RecyclerIndicatorView by bind(R.id.ivTop)
    private val vpContent : ViewPager2 by bind(R.id.vp_content)
    /**
     * Pages are kept in tab order, and index i pairs with pageTitles[i].
     */
    private val fragments = arrayListOf<BaseFragment>()
    private val pageTitles = arrayListOf<String>()
    /**
     * Page to open on, where -1 means the pager keeps its default page.
     */
    private var jumpPage = -1

    override fun getLayoutId(): Int {
        return R.layout.activity_blocked_list
    }

    override fun initView() {
        getToolbar().apply {
            left(CommonR.drawable.icon_back).click {
                finish()
            }
            center(string(CommonR.string.setting_title_block_member), CommonR.color.text_theme)
        }

        // A missing extra yields 0, which is the blocked-members page.
        jumpPage = intent.getIntExtra("jumpPage", 0)


        initFragments()
        initViewPager()
    }

    private fun initFragments() {
        // Clearing first keeps both lists at exactly three matching entries if this runs again.
        fragments.clear()
        pageTitles.clear()

        fragments.add(BlockListFragment())
        pageTitles.add(getString(CommonR.string.label_blocked_members))

        fragments.add(HideFromSearchListFragment())
        pageTitles.add(getString(CommonR.string.label_hidden_members))

        fragments.add(HideFromMessageFragment())
        pageTitles.add(getString(CommonR.string.label_hidden_message))

    }

    /**
     * Titles and fragments are bound by position, and the titles are passed as a copied list.
     */
    private fun initViewPager() {
        vpContent.bindTitle2Indicator(
            indicator = ivTop,
            titles = pageTitles.toList(),
            fragments = fragments,
            supportFragmentManager = supportFragmentManager,
            lifecycle = lifecycle,
            itemNormalTextColor = CommonR.color.color_888888,
            itemScrollBar = CommonR.layout.item_tab_title_with_scroll_bar,
            itemHorizontalMarginDp = 15,
            itemVerticalMarginDp = 15,
            titleBoldFontResId = LibsR.font.mm_hind_semi_bold,
            titleNormalFontResId = LibsR.font.mm_hind_semi_bold,
            expandContentWidth = false
        )

        // This runs after binding so the pages exist. For example, a jumpPage of 2 opens the
        // hidden-message page.
        if (jumpPage != -1) {
            vpContent.currentItem = jumpPage
        }
    }



}

/*
 * Shows three tab pages in a ViewPager2 tied to a RecyclerIndicatorView title strip. initView sets
 * up the toolbar, fills the fragment list, binds pager and indicator, then opens the tab given by
 * the "init_index" extra. Tab position is the shared key across the file: 0 is Likes Me, 1 is
 * Matches and 2 is My Likes, in the fragment list, the titles, the route handling and the badge
 * updates. After that it observes routes from PageManger and badge counts from BadgeManager. It
 * also signals every page change through the activity-scoped TabIndexChangedViewModel.
 */
package com.ralrofen.contact.ui.like

import androidx.activity.viewModels
import androidx.core.os.bundleOf
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.extend.updateText
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.PageManger
import com.ralrofen.contact.R
import com.ralrofen.contact.ui.like.viewmodel.TabIndexChangedViewModel
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.shizhefei.view.indicator.RecyclerIndicatorView

class LikesActivity : BaseActivity() {

    override val layoutId: Int
        get() = R.layout.activity_likes

    override fun initView() {
        initToolbar()
        // Must run before bindTitle2Indicator, which receives the fragments list; an empty list at
        // bind time would give the pager no pages.
        initFragments()
        viewPager.bindTitle2Indicator(
            ivTop,
            titleList.toList(),
            fragments,
            supportFragmentManager,
            lifecycle,
            normalColor = com.ralrofen.common.R.color.color_888888,
            tabLayoutId = R.layout.contact_tab_layout_title,
            selectedTextSize = 15,
            normalTextSize = 15,
            selectedFont = com.ralrofen.libs.R.font.mm_hind_medium
        )
        // With no extra the first tab, Likes Me, opens.
        val index = intent.getIntExtra("init_index", 0)
        viewPager.setCurrentItem(index)

        PageManger.instance.subPage.observe(this) {
            // Sub-page routes apply only while the main page is the contact tab; any other subPage
            // value leaves the current tab unchanged.
            if (PageManger.instance.mainPage.value != "/contact/contactTab") {
                return@observe
            }
            when(it){
                "/contact/likesMeTab"->{
                    viewPager.setCurrentItem(0)
                }
                "/contact/matchTab"->{
                    viewPager.setCurrentItem(1)
                }
                "/contact/myLikesTab"->{
                    viewPager.setCurrentItem(2)
                }
            }
        }
        // The badge observer is registered from a runnable posted to the indicator, so it starts
        // after initView returns rather than during it.
        ivTop.post {
            BadgeManager.instance.badgeLiveData.observe(this){
                // Example: observeType "likedme" refreshes only the tab 0 count and leaves the tab
                // 1 count as it was; unknown types change nothing.
                when(it.observeType){
                    "all" -> {
                        ivTop.updateText(0, it.likedMeWithoutMatched, 0, "", true)
                        ivTop.updateText(1, it.newMatched, 0, "", true)
                    }
                    "likedme" -> {
                        ivTop.updateText(0, it.likedMeWithoutMatched, 0, "", true)
                    }
                    "matched" -> {
                        ivTop.updateText(1, it.newMatched, 0, "", true)
                    }
                }
            }

        }
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Fires on every selection, including the setCurrentItem calls made by routing;
                // the value is always true, so observers get a signal and not the index.
                indexChangedViewModel.indexChanged.value = true
            }
        })
    }

    private val indexChangedViewModel: TabIndexChangedViewModel by viewModels()

    private val titleList: Array<String> by lazy { arrayOf("Likes Me", "Matches", "My Likes") }

    private val viewPager: ViewPager2 by bind(R.id.vp)

    /**
     * Filled by initFragments, which clears it first so a repeated call does not add duplicate
     * pages.
     */
    private val fragments = mutableListOf<BaseFragment>()

    internal val ivTop : RecyclerIndicatorView by bind(R.id.ivTop)

    private fun initFragments() {
        fragments.clear()
        fragments.add(ContactLikeMeFragment().apply {
            // Only the first page receives arguments.
            arguments = bundleOf("OPEN_FROM" to "OPEN_FROM_SPARK")
        })
        fragments.add(MatchesFragment())
        fragments.add(MyLikesFragment())
    }

    private fun initToolbar() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back)
            .click {
                onBackPressed()
            }
        toolbar.center(getString(com.ralrofen.common.R.string.likes_upper))
    }

}

/*
 * Builds the notification screen: a view pager with one InteractiveFragment tab, linked to a tab
 * indicator, and a toolbar with a back button and a tappable title. initView builds the toolbar
 * first. It then fills the fragment list and passes the pager, indicator, an empty title list and
 * that list to bindTitle2Indicator. Each resume asks BadgeManager for new badges.
 */
package com.ralrofen.notification.activity

import com.alibaba.android.arouter.facade.annotation.Route
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.notification.R
import com.ralrofen.notification.fragment.InteractiveFragment
import com.shizhefei.view.indicator.RecyclerIndicatorView

@Route(path = "/Notification/notification")
class NotificationActivity : BaseActivity() {
    /**
     * One lazily created instance serves both the pager list and the title tap, so goToTop reaches
     * the fragment on screen.
     */
    private val fragment: InteractiveFragment by lazy { InteractiveFragment() }

    private val viewPager: ViewPager2 by bind(R.id.vp)
    private val indicator: RecyclerIndicatorView by bind(R.id.indicator)

    /**
     * initFragments fills this before bindTitle2Indicator reads it.
     */
    private val fragments = mutableListOf<BaseFragment>()


    override fun getLayoutId() = R.layout.activity_notification

    override fun initView() {
        initToolbar()
        initFragments()
        bindTitle2Indicator(
            viewPager,
            indicator,
            emptyList(),
            fragments,
            supportFragmentManager,
            lifecycle,
            layout = R.layout.notification_tab_layout_title
        )
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, and the empty callback means nothing here uses the result.
        BadgeManager.getInstance().requestNewBadges { }
    }

    private fun initFragments() {
        // Clearing first stops a repeated call from adding the same fragment twice.
        fragments.clear()
        fragments.add(fragment)
    }

    private fun initToolbar() {
        toolbar.apply {
            left(icon = com.ralrofen.common.R.drawable.icon_back).click {
                onBackPressed()
            }
            // Tapping the title scrolls the list back to the top
            center(text = getString(com.ralrofen.common.R.string.label_notification)).click {
                // fragments[0] needs initFragments to have run; after that the list holds only
                // this InteractiveFragment.
                if (fragments[0] is InteractiveFragment) {
                    fragment.goToTop()
                }
            }
        }
    }
}

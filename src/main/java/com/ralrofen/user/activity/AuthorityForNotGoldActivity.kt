/*
 * Shows a privileges screen with a toolbar, a two-tab pager and an upgrade button. The first tab's
 * title carries the privilege count and the second uses the free label. initView must load the
 * privilege list first, because its size fills both the toolbar title and the first tab title; it
 * then builds the fragments, binds the pager to the tab indicator and wires the listeners. A
 * payment-status label is computed fresh for each analytics event. A payment-success event on the
 * bus closes the screen.
 */
package com.ralrofen.user.activity

import android.widget.Button
import com.alibaba.android.arouter.facade.annotation.Route
import android.widget.ImageView
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.AuthorityItemBean
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.AuthorityUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.fragment.AuthorityFreeFragment
import com.ralrofen.user.fragment.AuthorityGoldForNoPurchaseFragment
import com.shizhefei.view.indicator.FixedIndicatorView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/user/AuthorityForNotGold")
class AuthorityForNotGoldActivity : BaseActivity() {
    private val fivTop: FixedIndicatorView by bind(R.id.tl_top)
    private val vpContent: ViewPager2 by bind(R.id.vp_content)
    private val btUpgrade: Button by bind(R.id.bt_upgrade)
    private val btBack: ImageView by bind(R.id.bt_back)
    /**
     * Filled in step with titles by initFragments. Index 0 holds the no-purchase fragment and
     * index 1 the free fragment. The pager binding and the title click both rely on this order.
     */
    private val fragments = ArrayList<BaseFragment>()
    private val titles = ArrayList<String>()

    /**
     * Stays empty until readList runs. Its size feeds the toolbar title and the first tab title.
     */
    private var goldDataList: List<AuthorityItemBean> = ArrayList()

    override val layoutId: Int
        get() = R.layout.activity_authority_for_not_gold

    override fun initView() {
        // Must run before the title and tabs are built, or both would show a count of zero.
        readList()
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click{
            finish()
        }
        // Tapping the title scrolls both tabs to the top, not only the visible one. It reads the
        // fragments by index, and initFragments has filled them before the user can tap.
        toolbar.center(string(R.string.string_my_premium_title, goldDataList.size), com.ralrofen.common.R.color.text_theme, maxLines = 2).click {
            val noPurchaseFragment = fragments[0]
            val freeFragment = fragments[1]
            if(noPurchaseFragment is AuthorityGoldForNoPurchaseFragment){
                noPurchaseFragment.scrollToTop()
            }
            if(freeFragment is AuthorityFreeFragment){
                freeFragment.scrollToTop()
            }
        }

        initFragments()
        initViewPager()
        initListener()
        // Registered here and unregistered in onDestroy, so paySuccessEvent can close the screen
        // while it exists.
        EventBusHelper.register(this)
        AnalysisHelper.logEvent("My_Privilege_Page_View", mapOf("type" to getPaymentStatus()))
    }

    /**
     * Builds the label sent with analytics events. For example, lastPayWay 3 with
     * googlePlayNotifyStatus 5 gives "ON HOLD", and with an unlisted status such as 0 it gives
     * "Premium auto-on". Any other lastPayWay with isGold true gives "Premium non-android". A null
     * user falls back to 0, 0 and false and yields "Never premium".
     */
    private fun getPaymentStatus(): String {
        var status = "Never premium"
        val user = UserManager.getInstance().user
        val goldenStatus: Int = user?.googlePlayNotifyStatus ?: 0
        val whichStore: Int = user?.lastPayWay ?: 0
        val isPremium = user?.isGold ?: false

        // For Google platform users, the status depends on 'goldenStatus'
        if (whichStore == 3) {
            status = when (goldenStatus) {
                13 -> "Expired"
                5 -> "ON HOLD"
                3 -> "Premium auto-off"
                6 -> "Grace period"
                else -> "Premium auto-on"
            }
        }
        // For non-Google platform users, the status depends on 'isPremium'
        else if (isPremium) {
            status = "Premium non-android"
        }

        return status
    }

    private fun initListener() {
        btBack.click {
            finish()
        }
        // The status is recomputed on every tap, so the event reflects the user's state at that
        // moment.
        btUpgrade.click {
            goUpgrade(analysisSource = "MY_Privilege_Upgrade_Now")
            AnalysisHelper.logEvent("My_Privilege_Button_Touch", mapOf("type" to getPaymentStatus()))
        }
    }

    private fun initFragments() {
        titles.add(string(com.ralrofen.common.R.string.label_what_your_get_s,goldDataList.size))
        val premiumForFreeFragment = AuthorityGoldForNoPurchaseFragment()
        fragments.add(premiumForFreeFragment)

        titles.add(getString(R.string.free))
        fragments.add(AuthorityFreeFragment())
    }

    private fun initViewPager() {
        val showGoldCenter = intent.getBooleanExtra("SHOW_GOLD_PARAM", false)
        // Links the indicator and the pager through the titles and fragments lists, which must
        // have the same order and length.
        vpContent.bindTitle2Indicator(fivTop, titles, fragments, supportFragmentManager, lifecycle,com.ralrofen.common.R.color.text_theme,com.ralrofen.common.R.color.text_theme, R.layout.item_tab_authority, 15, createTypeface = com.ralrofen.libs.R.font.hind_semibold, textUnSelectIndicatorColor = com.ralrofen.common.R.color.text_theme, textDividerColor = com.ralrofen.common.R.color.color_f6f6f6)
        // Forwards the pager's scroll progress to the indicator so its highlight follows swipes.
        vpContent.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                fivTop.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }
        })

        if(showGoldCenter){
            vpContent.setCurrentItem(0)
        }
    }

    private fun readList() {
        goldDataList = AuthorityUtils.getAuthorityList(resources)
    }

    /**
     * Delivered on the main thread, so finish runs on the UI thread once a purchase succeeds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(event: PaySuccessEvent) {
        finish()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }
}

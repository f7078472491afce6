/*
 * Hosts the tabbed discover screen: a ViewPager2 of child fragments whose titles sit in a toolbar
 * indicator, with filter and sort icons to the right of the titles. initFragments builds the
 * fragments and titles in matching order, and initViewPager inflates the icon layouts that
 * initView then adds to the toolbar, so initView must run those steps in this order. Filter and
 * sort clicks are forwarded to the current page when it implements IFilterProvider. LiveData
 * observers switch pages on sub-page navigation and show or hide a discount banner. Shared
 * preferences make each guide tip show only once.
 */
package com.ralrofen.discover.fragment

import com.alibaba.android.arouter.facade.annotation.Route
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.extend.CustomMasonDiscoverRecyclerIndicatorView
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.guide.GuideHelper
import com.ralrofen.common.guide.impl.DefaultGuideProvider
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.PaymentPlanManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.widget.DiscountBannerView
import com.ralrofen.discover.R
import com.ralrofen.discover.provider.IFilterProvider
import com.ralrofen.discover.widget.DiscoverBackToTopGuide
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean__2
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.toolbar.ToolbarView
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.LifecycleHandler
import com.shizhefei.view.indicator.Indicator
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/discover/tabDiscover")
class TabDiscoverFragment : BaseFragment() {
    private val vpContent by bind<ViewPager2>(R.id.vp_content)
    private val flToolbar by bind<FrameLayout>(R.id.flToolbar)
    private val discountBannerView by bind<DiscountBannerView>(R.id.discountBannerView)
    /**
     * Created in initIndicatorView before the toolbar row is built, because that row rewrites its
     * layout params to fill the remaining width.
     */
    private lateinit var indicatorView: CustomMasonDiscoverRecyclerIndicatorView
    /**
     * Filter plus sort icons; initToolbarIcon decides per page whether this layout or
     * filterRightLayout shows. It is also the anchor for the new-like popup.
     */
    private lateinit var discoverRightLayout: View
    private lateinit var filterRightLayout: View
    private lateinit var mToolbarView: ToolbarView
    /**
     * Stays null unless showNewLikePop is called with create = true; the page callback and
     * lifecycle hooks act on it only when it exists.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * Set once the popup's 3000 ms timer fires, so the popup is never shown again for this
     * fragment instance.
     */
    private var newLikePopShowed = false

    /**
     * Indexes match pageTitles one to one, because every branch of initFragments adds exactly one
     * fragment and one title.
     */
    private val fragments = arrayListOf<BaseFragment>()
    private val pageTitles = arrayListOf<String>()
    private var rightSpace: View? = null
    /**
     * Makes sure discountBannerView.initPaymentPlan runs on the first qualifying emission only,
     * even though the LiveData can emit many times.
     */
    private var hasInitPaymentPlan = false
    override fun getLayoutResId(): Int = R.layout.fragment_tab_discover

    override fun initView(root: View) {
        EventBusHelper.register(this)
        initIndicatorView()
        initFragments()
        initViewPager()
        mToolbarView = ToolbarView(requireActivity())
        flToolbar.addView(mToolbarView)
        // The indicator gets width 0 and weight 1, so it takes whatever width the two icon layouts
        // leave free.
        mToolbarView.left(LinearLayout(requireContext()).apply {
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            orientation = LinearLayout.HORIZONTAL
            (indicatorView.layoutParams as LinearLayout.LayoutParams).apply {
                width = 0
                weight = 1f
            }
            addView(indicatorView)
            addView(discoverRightLayout)
            addView(filterRightLayout)
        })
        // Emissions are ignored unless the main page is this fragment's own route. That stops
        // sub-page changes meant for other tabs from moving this pager.
        PageManger.instance.subPage.observe(this, Observer {
            if (PageManger.instance.mainPage.value != "/discover/tabDiscover") {
                return@Observer
            }
            when (it) {
                "/discover/browse" -> {
                    // With the spark tab hidden, the search page is index 0; otherwise spark
                    // occupies index 0 and search is index 1.
                    if (boolean__2(com.ralrofen.common.R.bool.hide_spark_tab)) {
                        vpContent.currentItem = 0
                    } else {
                        vpContent.currentItem = 1
                    }
                }
                "/spark/spark" -> {
                    vpContent.currentItem = 0
                }
            }
        })
        vpContent.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // The popup belongs to page 0 only: selecting page 0 tries to show it again, and
                // any other page dismisses it.
                if (null != popupWindow) {
                    if (position == 0) {
                        showNewLikePop()
                    } else {
                        popupWindow?.dismiss()
                    }
                }
            }
        })
        initPaymentPlan()
    }

    /**
     * The banner is visible only while a half-price or big-save promotion runs and the user has
     * not bought half price. In every other case it is set to gone.
     */
    private fun initPaymentPlan() {
        PaymentPlanManager.instance.paymentPlanLiveData.observe(this) {
            if (PaymentPlanManager.instance.isHalfPricePromoing || PaymentPlanManager.instance.isBigSavePromoing) {
                if (!PaymentPlanManager.instance.hasBuyHalfPrice()) {
                    if (!hasInitPaymentPlan) {
                        hasInitPaymentPlan = true
                        discountBannerView.initPaymentPlan(this)
                        discountBannerView.visible()
                    }
                } else {
                    discountBannerView.gone()
                }
            } else {
                discountBannerView.gone()
            }
        }

        // Null statuses are skipped, so the banner background changes only when a real value
        // arrives.
        PaymentPlanManager.instance.topBarBannerLoadStatus.observe(this) {
            it?.let {
                discountBannerView.setDiscountBannerBg(it)
            }
        }
    }

    /**
     * The height comes from the default toolbar top height, so the tab titles line up with the
     * toolbar row.
     */
    private fun initIndicatorView() {
        indicatorView = CustomMasonDiscoverRecyclerIndicatorView(requireActivity()).apply {
            layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    dimen(com.ralrofen.libs.R.dimen.default_toolbar_top_height),
            )
        }
    }

    private fun initDiscoverRightIcon() {
        discoverRightLayout = LayoutInflater.from(requireContext())
                .inflate(R.layout.layout_discover_filter_sort, null, false)
                .apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT) }
        val filterView = discoverRightLayout.findViewById<ImageView>(R.id.ic_filter)
        filterView.click {
            doFilter(it)
        }
        val sortView = discoverRightLayout.findViewById<ImageView>(R.id.ic_sort)
        sortView.click {
            doSortBy(it)
        }

        filterRightLayout = LayoutInflater.from(requireContext())
                .inflate(R.layout.layout_discover_filter, null, false)
                .apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT) }
        val btn_discover_filter = filterRightLayout.findViewById<View>(R.id.ic_discover_filter)
        btn_discover_filter.click {
            doFilter(it)
        }

        // The guide highlights the filter icon with an oval clip and 8 dp of padding on every
        // side, with no animation.
        val config = DefaultGuideProvider.DEFAULT_GUIDE_CONFIG.apply {
            clipIsOval = true
            textSizeSp = 15.dp
            supportAnimation = false
            targetViewPadding = 8.dp.toInt().let {
                Rect(it, it, it, it)
            }
            content = string(R.string.label_search_filter_tip)
            cornerDp = 4
            marginHorizontalDp = 13
            paddingHorizontalDp = 16
            paddingVerticalDp = 12
        }
        (fragments.firstOrNull {
            it is BigSearchFragment
        })?.let {
            // Once the key is stored as true, the tip never shows again; the key is written right
            // after show().
            if (SharedPreferenceUtil.get("KEY_SEARCH_FILTER_TIP_HAS_SHOW", false)) {
                return@let
            }
            GuideHelper.with(requireActivity()).withLifecycle(it)
                    .addProvider(DefaultGuideProvider.create(filterView, config))
                    .show()
            SharedPreferenceUtil.put("KEY_SEARCH_FILTER_TIP_HAS_SHOW", true)
        }
    }

    private fun doFilter(v: View) {
        // Checks the size before the type so that a currentItem beyond the list is ignored instead
        // of throwing.
        if (fragments.size > vpContent.currentItem && fragments[vpContent.currentItem] is IFilterProvider) {
            (fragments[vpContent.currentItem] as IFilterProvider).showFilter(v)
        }
    }

    private fun doSortBy(v: View) {
        if (fragments.size > vpContent.currentItem && fragments[vpContent.currentItem] is IFilterProvider) {
            (fragments[vpContent.currentItem] as IFilterProvider).showSortBy(v)
        }
    }

    /**
     * Page order, when every flag is on: spark, search, certified, premium. Example: with
     * hide_spark_tab true and only the verified flag set, the pages are search at 0 and certified
     * at 1.
     */
    private fun initFragments() {
        fragments.clear()
        pageTitles.clear()
        if (!boolean__2(com.ralrofen.common.R.bool.hide_spark_tab)) {
            fragments.add(go("/spark/spark") as BaseFragment)
            pageTitles.add(string(com.ralrofen.common.R.string.label_spark))
        }
        // Only one search variant is ever added, and both use the label_discover title.
        if(boolean__2(com.ralrofen.common.R.bool.apply_ext_search)) {
            fragments.add(ExtSearchFragment())
        } else {
            fragments.add(BigSearchFragment())
        }
        pageTitles.add(string(com.ralrofen.common.R.string.label_discover))
        if (boolean__2(com.ralrofen.common.R.bool.browse_need_verified_list)) {
            // When the list is split by gender, a female user (or gender 0 when there is no user)
            // sees the certified-male title, and everyone else sees the verified-female title. The
            // page is CertifiedFragment either way.
            if (boolean__2(com.ralrofen.common.R.bool.browse_need_verified_list_by_gender)) {
                pageTitles.add(
                        string(
                                if (TypeConfig.instance.isFemale(UserManager.instance.user?.gender ?: 0)) com.ralrofen.common.R.string.label_certified_male
                                else com.ralrofen.common.R.string.label_verified_female
                        )
                )
            } else {
                pageTitles.add(string(com.ralrofen.common.R.string.label_verified_millionaires))
            }
            fragments.add(CertifiedFragment())
        }
        if (boolean__2(com.ralrofen.common.R.bool.browse_need_premium_member_list)) {
            fragments.add(PremiumMemberFragment())
            pageTitles.add(string(com.ralrofen.common.R.string.label_premium_member))
        }
    }

    /**
     * The icon layouts are inflated here because initView adds them to the toolbar right after
     * this method returns.
     */
    private fun initViewPager() {
        discoverRightLayout = LayoutInflater.from(requireContext())
                .inflate(R.layout.layout_discover_filter_sort, null, false)
                .apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT) }
        val filterView = discoverRightLayout.findViewById<ImageView>(R.id.ic_filter)
        filterView.click {
            doFilter(it)
        }
        val sortView = discoverRightLayout.findViewById<ImageView>(R.id.ic_sort)
        sortView.click {
            doSortBy(it)
        }

        filterRightLayout = LayoutInflater.from(requireContext())
                .inflate(R.layout.layout_discover_filter, null, false)
                .apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT) }
        val btn_discover_filter = filterRightLayout.findViewById<View>(R.id.ic_discover_filter)
        btn_discover_filter.click {
            doFilter(it)
        }

        val config = DefaultGuideProvider.DEFAULT_GUIDE_CONFIG.apply {
            clipIsOval = true
            textSizeSp = 15.dp
            supportAnimation = false
            targetViewPadding = 8.dp.toInt().let {
                Rect(it, it, it, it)
            }
            content = string(R.string.label_search_filter_tip)
            cornerDp = 4
            marginHorizontalDp = 13
            paddingHorizontalDp = 16
            paddingVerticalDp = 12
        }

        // Swiping is turned off, so pages change only through the indicator or by setting
        // currentItem in code.
        vpContent.isUserInputEnabled = false
        vpContent.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                initToolbarIcon(position)
                // The page is matched by its title rather than its index, because the search
                // page's index depends on whether spark is hidden. The combined guide shows if
                // either tip is still unseen, and then both keys are marked as shown.
                if (pageTitles[position] == string(com.ralrofen.common.R.string.label_discover)
                        && (!SharedPreferenceUtil.get("KEY_SEARCH_FILTER_TIP_HAS_SHOW", false)
                                || !SharedPreferenceUtil.get("KEY_BACK_TO_TOP_TIP_HAS_SHOW", false))) {
                    GuideHelper.with(requireActivity())
                            .addProvider(DefaultGuideProvider.create(filterView, config))
                            .addProvider(DiscoverBackToTopGuide(indicatorView.getItemView(position)))
                            .show()
                    SharedPreferenceUtil.put("KEY_BACK_TO_TOP_TIP_HAS_SHOW", true)
                    SharedPreferenceUtil.put("KEY_SEARCH_FILTER_TIP_HAS_SHOW", true)
                }
            }
        })
        // Binds the titles and fragments, in the same order, to the pager through the child
        // fragment manager. The same bold font is used for selected and normal titles.
        vpContent.bindTitle2Indicator(
                indicator = indicatorView,
                titles = pageTitles,
                fragments = fragments,
                fragmentManager = childFragmentManager,
                lifecycle = lifecycle,
                selectedFont = com.ralrofen.libs.R.font.mm_hind_bold,
                normalFont = com.ralrofen.libs.R.font.mm_hind_bold,
                tabLayoutId = com.ralrofen.common.R.layout.item_tab_title_fisrt_level_with_scrollbar,
                onItemSelected = { select ->
                    filterRightLayout.post {
                        indicatorView.layoutManager?.let {
                            val manager = it as LinearLayoutManager
                        }
                    }
                }
        )
    }

    private fun initToolbarIcon(position: Int) {
        // Without a logged-in user the value is false, which hides every icon except on the search
        // page.
        val hideShoutCutView = UserManager.instance.user?.isGold ?: false
        val hideSpark = boolean__4(com.ralrofen.common.R.bool.hide_spark_tab)
        if (hideSpark) {
            // Operator precedence makes this position == 0 || (position not in 1..2 && gold).
            // Example with spark hidden: page 0 shows filter+sort; page 1 or 2 shows only the
            // filter layout, and only for gold users; page 3 shows filter+sort for gold users.
            discoverRightLayout.visible(position == 0 || !(listOf(1, 2).contains(position)) && hideShoutCutView)
            filterRightLayout.visible((position == 1 || position == 2) && hideShoutCutView)
        } else {
            // The same rule shifted by one for the spark page at index 0: page 1 always shows
            // filter+sort, and pages 2 and 3 show the filter layout only for gold users.
            discoverRightLayout.visible(position == 1 || !(listOf(0, 2, 3).contains(position)) && hideShoutCutView)
            filterRightLayout.visible((position == 2 || position == 3) && hideShoutCutView)
        }
    }

    /**
     * Showing is posted to discoverRightLayout so that it runs after layout. It is skipped if the
     * popup is already showing, has already timed out, is not on page 0, or if the fragment is not
     * resumed or the activity is finishing or destroyed.
     */
    private fun showNewLikePop(create: Boolean = false) {
        if (create && popupWindow == null) {
            popupWindow = PopupWindow(
                    LayoutInflater.from(requireContext()).inflate(R.layout.popup_new_like, null),
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT)
            // LifecycleHandler is given this fragment, and the timer both dismisses the popup and
            // marks it as shown.
            LifecycleHandler(this).postDelayed({
                popupWindow?.dismiss()
                newLikePopShowed = true
            }, 3000)
        }
        popupWindow?.apply {
            discoverRightLayout.post {
                if (!isShowing
                        && !newLikePopShowed
                        && vpContent.currentItem == 0
                        && isResumed
                        && requireActivity().isDestroyed.not()
                        && requireActivity().isFinishing.not()) {
                    // The -15 dp vertical offset moves the popup up so it overlaps the bottom edge
                    // of the icon layout.
                    showAsDropDown(discoverRightLayout, 0, (-15).dp2Px())
                }
            }
        }
    }

    /**
     * After a payment, the icons for the current page are worked out again, since initToolbarIcon
     * reads the user's isGold value afresh on every call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(event: PaySuccessEvent) {
        initToolbarIcon(vpContent.currentItem)
    }

    override fun onResume() {
        super.onResume()
        // Coming back to the screen shows the popup again, provided the conditions in
        // showNewLikePop still hold.
        showNewLikePop()
    }

    override fun onPause() {
        super.onPause()
        // Dismissing on pause keeps the popup from staying attached while the fragment is not in
        // the foreground.
        popupWindow?.dismiss()
    }

}

/*
 * Hosts a row of tabs over a ViewPager2 whose pages are the app center, optional blog, luxury and
 * video pages, moments, companion and, when the fun-event flag is on, a mine-companion page whose
 * tab view is hidden. titleList and fragments are built from the same resource flags in the same
 * order, so one index names both a title and its page, and every tab lookup here goes through
 * titleList.indexOf or titleList[position]. Tab taps, the PageManger route LiveData and pager
 * callbacks all move the pager and indicator together. A filter icon opens one of three cached
 * popups chosen by the current title, and badge LiveData feeds the first tab's unread mark.
 */
package com.ralrofen.module_center

import com.alibaba.android.arouter.facade.annotation.Route
import android.animation.ArgbEvaluator
import android.annotation.SuppressLint
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.PageScrollTopInterface
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.BlogFilterManager
import com.ralrofen.common.data.MomentFilterManager
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.dialog.FilterPopupWindow
import com.ralrofen.common.extend.CustomMasonRecyclerIndicatorView
import com.ralrofen.common.extend.CustomMasonTextWidthColorBar
import com.ralrofen.common.extend.updateAppCenterUnread
import com.ralrofen.common.extend.updateNewTipsUseImage
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.BottleBadgeManger
import com.ralrofen.common.manager.CompanionTypeManager
import com.ralrofen.common.manager.MainTabClickNotification
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.router.go
import com.ralrofen.common.router.provider.IBlogService
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.ui.companion.CompanionFragment
import com.ralrofen.moment.ui.companion.MineFunEventFragment
import com.ralrofen.moment.ui.merge.AllFragment
import com.ralrofen.moment.ui.merge.LuxuryFragment
import com.shizhefei.view.indicator.Indicator
import com.shizhefei.view.indicator.slidebar.ScrollBar

/**
 * Registered under the same path that the subPage observer compares against the main page value,
 * so route events only act while this tab is the main page.
 */
@Route(path = "/tabAppCenter/appCenter")
class TabAppCenter : BaseFragment() {
    override fun getLayoutResId(): Int = R.layout.frg_tab_app_center
    private val viewPager by bind<ViewPager2>(R.id.vp_app_center)
    private val ivFilter by bind<ImageView>(R.id.iv_filter_app_center)
    private val indicatorView by bind<CustomMasonRecyclerIndicatorView>(R.id.indicator_app_center)
    /**
     * Page instances in tab order, indexed with the same positions as titleList; initFragments
     * fills the list before initViewPager hands it to the adapter.
     */
    private val fragments: MutableList<Fragment> = mutableListOf()
    /**
     * The three filter popups start null and are built once, on first open, by their
     * get...PopWindow method, then reused for every later open.
     */
    private var blogPopupWindow: PopupWindow? = null
    var allMomentPopupWindow: PopupWindow? = null
    private var companionPopupWindow: PopupWindow? = null
    /**
     * Read once from a resource flag; it adds the mine-companion title and page and turns on the
     * redirect between the companion and mine-companion positions.
     */
    private val isNewFunEvent: Boolean by lazy {
        boolean(R.bool.fun_event_logic_optimization)
    }

    /**
     * The order here must match initFragments entry for entry. Example: blog on, luxury off, video
     * on and fun event off give APP CENTER, blogs, videos, moments and companion at indexes 0 to
     * 4, and fragments then holds AppCenterFragment, the blog page, an empty Fragment, AllFragment
     * and CompanionFragment at those same indexes.
     */
    private val titleList by lazy {
        mutableListOf<String>().apply {
            add("APP CENTER")
            if (boolean(R.bool.app_has_blog)) {
                add(string(R.string.blogs_upper))
            }
            //大卡
            if (boolean(R.bool.moment_need_luxury_tab)) {
                add(string(com.ralrofen.moment.R.string.label_luxury_title))
            }
            if (boolean(R.bool.moment_need_video_tab)) {
                add(string(R.string.videos))
            }
            add(string(R.string.moments_upper))
            add(string(R.string.label_companion_tab))
            if (isNewFunEvent) {
                add(string(R.string.label_mine_companion_tab))
            }
        }
    }


    /**
     * Order matters: fragments must exist before initViewPager binds them, and the route observers
     * are attached after the pager has its adapter. The companion tip update is posted so it runs
     * on a later main-loop turn, after this setup has finished.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun initView(root: View) {
        initRightIcon()
        initFragments()
        initViewPager()
        initSubpageObserver()
        indicatorView.post {
            updateIndicatorText()
        }
        observeBadge()
    }

    private fun initRightIcon() {
        // Opens the popup that matches the current tab title; any other title falls through the
        // when, and nothing opens. The title comes from the indicator but the page comes from the
        // pager, and under the companion redirect these differ, so the companion branch may
        // receive the mine-companion page; that branch casts only to BaseFragment.
        ivFilter.click {
            // Screen coordinates of the icon; each popup is placed at the icon's left edge, just
            // below it.
            val location = IntArray(2)
            ivFilter.getLocationOnScreen(location)
            when {
                titleList[indicatorView.getCurrentItem()] == string(R.string.blogs_upper) ->
                    showBlogPopLogic(fragments[viewPager.currentItem] as IBlogService, ivFilter, location)

                titleList[indicatorView.getCurrentItem()] == string(R.string.moments_upper) ->
                    showAllPopLogic(fragments[viewPager.currentItem] as AllFragment, ivFilter, location)

                titleList[indicatorView.getCurrentItem()] == string(R.string.label_companion_tab)
                        || titleList[indicatorView.getCurrentItem()] == string(R.string.label_mine_companion_tab) ->
                    showCompanionPopLogic(fragments[viewPager.currentItem] as BaseFragment, ivFilter, location)
            }

        }
    }

    private fun initSubpageObserver() {
        //上方tab的显示
        PageManger.getInstance().subPageByIndex.observe(this) {
            // A raw index moves both views directly, with no title lookup or range check.
            viewPager.currentItem = it
            indicatorView.setCurrentItem(it)
        }
        PageManger.getInstance().subPage.observe(this) {
            // Route strings arrive whatever main tab is showing, so events are dropped unless the
            // main page is this fragment's route.
            if (MainTabClickNotification.getInstance().mainPage.getValue() != "/tabAppCenter/appCenter") {
                return@observe
            }
            when (it) {
                "/blog/list" -> {
                    // Only the blogs title depends on a flag; moments and APP CENTER are always in
                    // titleList.
                    viewPager.currentItem = this.titleList.indexOf(string(R.string.blogs_upper))
                }

                "/moment/momentTab" -> {
                    viewPager.currentItem = this.titleList.indexOf(string(R.string.moments_upper))
                }

                "/tabAppCenter/subAppCenter" -> {
                    viewPager.currentItem = this.titleList.indexOf("APP CENTER")
                }

                "/tabAppCenter/subEventPath" -> {
                    // Comes out as -1 when the fun-event flag is off, since that title is then
                    // never added.
                    val mineCompanionPosition =
                        this.titleList.indexOf(string(R.string.label_mine_companion_tab))
                    // With the flag on and search type "3", the pager goes straight to the
                    // mine-companion page; otherwise it goes to the companion page.
                    val oldPosition =
                        if (isNewFunEvent && CompanionTypeManager.getInstance().getCompanionSearchType().value == "3") {
                            mineCompanionPosition
                        } else {
                            this.titleList.indexOf(string(R.string.label_companion_tab))
                        }
                    if (isNewFunEvent && mineCompanionPosition >= 0) {
                        // Resets the mine-companion page to its first inner item before it is
                        // shown.
                        val fragment = fragments[mineCompanionPosition]
                        if (fragment is MineFunEventFragment) {
                            fragment.setCurrentItem(0)
                        }
                    }
                    if (oldPosition >= 0) {
                        // false switches pages without a scroll animation.
                        viewPager.setCurrentItem(oldPosition, false)
                    }
                }
            }
            //根据当前tab控制筛选按钮的显示
            if (titleList[viewPager.currentItem] == string(R.string.blogs_upper)
                || titleList[viewPager.currentItem] == string(R.string.moments_upper)
                || titleList[viewPager.currentItem] == string(R.string.label_companion_tab)
                || titleList[viewPager.currentItem] == string(R.string.label_mine_companion_tab)
            ) {
                // Same visibility rule as the indicator select listener, applied to the pager's
                // position after any switch above.
                ivFilter.visible()
            } else {
                ivFilter.gone()
            }
        }
    }


    private fun initFragments() {
        // Cleared first so that calling this again rebuilds the list rather than appending a
        // second set of pages.
        fragments.clear()
        fragments.add(AppCenterFragment())
        if (boolean(R.bool.app_has_blog)) {
            // The blog page comes from the router by path and is cast to BaseFragment;
            // key_has_contest is set on it before it is added.
            fragments.add((go("/blog/list") as BaseFragment).apply {
                arguments = bundleOf(Pair("key_has_contest", true))
            })
        }
        if (boolean(R.bool.moment_need_luxury_tab)) {
            //大卡
            fragments.add(LuxuryFragment().apply {
                arguments = bundleOf(
                    Pair("key_profile_id", 0),
                    Pair("key_moment_type", 2),
                )
            })
        }
        if (boolean(R.bool.moment_need_video_tab)) {
            // An empty Fragment keeps the index of the videos title aligned with its page; tapping
            // that title opens another screen instead of selecting this page.
            fragments.add(Fragment())
        }
        fragments.add(AllFragment().apply {
            arguments = bundleOf(Pair("key_profile_id", 0))
        })
        fragments.add(CompanionFragment().apply {
            arguments = bundleOf(Pair("key_profile_id", 0))
        })
        if (isNewFunEvent) {
            fragments.add(MineFunEventFragment())
        }
    }

    @SuppressLint("RestrictedApi")
    private fun initViewPager() {
        // Both text colour defaults are text_theme, so during a transition only the scroller
        // colour visibly changes, from white to the theme colour.
        bindPageIndicator(
            viewPager,
            indicatorView,
            this@TabAppCenter.titleList,
            fragments,
            customLayout = com.ralrofen.common.R.layout.item_tab_title_with_scroll_bar_and_dot
        )
        // Swiping is off, so pages change only through indicator taps and the route observers.
        viewPager.isUserInputEnabled = false
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun bindPageIndicator(
        vp: ViewPager2,
        indicator: Indicator,
        titles: List<String>,
        pages: List<Fragment>,
        selectedColor: Int = R.color.text_theme,
        unselectedColor: Int = R.color.text_theme,
        @LayoutRes customLayout: Int,
        selectedTextSize: Int = 16,
        unSelectedTextSize: Int = 16,
        selectTypeface: Int = com.ralrofen.libs.R.font.mm_hind_bold,
        selectedScrollerColor: Int = R.color.text_theme,
        unselectedScrollerColor: Int = R.color.white,
        needScrollbar: Boolean? = false
    ) {
        // Position last reported by onPageSelected, taken after the companion redirect.
        var lastActivePosition = 0
        // onPageSelected sets this to false, and the select listener sets it back to true after
        // each selection, so the first selection after a page change is not taken as a repeat tap
        // on the current tab.
        var isFormUser: Boolean = true
        // Defaults to false, and the single call site does not pass it, so no scroll bar is
        // attached here.
        if (needScrollbar == true) {
            indicator.setScrollBar(
                CustomMasonTextWidthColorBar(
                    requireContext(),
                    indicator,
                    Color.BLACK,
                    2.dp2Px(),
                    ScrollBar.Gravity.BOTTOM
                )
            )
        }

        indicator.setAdapter(object : Indicator.IndicatorAdapter() {
            override fun getCount(): Int {
                return titles.size
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // Reuses a recycled view when one is given; otherwise inflates the custom tab
                // layout.
                val rtnView = convertView ?: LayoutInflater
                    .from(context)
                    .inflate(customLayout, parent, false)
                // The mine-companion tab keeps its index but its view is hidden, so that page is
                // reached only through the companion redirect or a route, never by tapping its own
                // tab.
                if(titleList[position] == string(R.string.label_mine_companion_tab)){
                    rtnView.gone()
                }
                rtnView.findViewById<TextView>(R.id.tvIndicator).apply {
                    text = titles[position]
                    (parent as LinearLayout).gravity = Gravity.CENTER
                    isAllCaps = true
                    // Only the tab selected at bind time gets the selected typeface here;
                    // onTransition updates it afterwards.
                    if (indicator.currentItem == position) {
                        typeface =
                            ResourcesCompat.getFont(this.context, selectTypeface)
                    }
                }

                return rtnView
            }
        })

        indicator.setOnTransitionListener(object : Indicator.OnTransitionListener {
            override fun onTransition(view: View?, position: Int, progress: Float) {
                // progress runs from 0 to 1 as a tab becomes selected, and ArgbEvaluator blends
                // each colour channel. Example with the defaults: at 0.5 the scroller is halfway
                // between white and text_theme, while the text stays text_theme because both ends
                // are the same colour.
                val startColor = color(unselectedColor)
                val endColor = color(selectedColor)
                val currentColor = ArgbEvaluator().evaluate(
                    progress, startColor, endColor
                ) as Int
                val startScrollColor = color(unselectedScrollerColor)
                val endScrollColor = color(selectedScrollerColor)
                val currentScrollColor =
                    ArgbEvaluator().evaluate(
                        progress, startScrollColor, endScrollColor
                    ) as Int
                indicator.getItemView(position)!!.findViewById<TextView>(R.id.tvIndicator).run {
                    this.setTextColor(currentColor)
                    // With the defaults, both typeface choices are the same font and both sizes
                    // are 16, so only the colours change as tabs switch.
                    this.typeface =
                        ResourcesCompat.getFont(this.context,
                            if (indicator.currentItem == position || progress == 1.0f)
                                selectTypeface
                            else
                                com.ralrofen.libs.R.font.mm_hind_bold
                        )
                    this.setTextSize(
                        (if (indicator.currentItem == position || progress == 1.0f)
                            selectedTextSize
                        else
                            unSelectedTextSize).toFloat()
                    )
                }
                // The count label and the scroller are optional in the layout, hence the safe
                // calls.
                indicator.getItemView(position)?.findViewById<TextView>(R.id.tvIndicatorNum)
                    ?.run {
                        this.setTextColor(currentColor)

                        this.typeface =
                            ResourcesCompat.getFont(this.context,
                                com.ralrofen.libs.R.font.mm_hind_bold
                            )
                        this.setTextSize(
                            (if (indicator.currentItem == position || progress == 1.0f)
                                selectedTextSize
                            else
                                unSelectedTextSize).toFloat()
                        )
                    }
                indicator.getItemView(position)?.run {
                    findViewById<View>(R.id.indicatorScroller)?.run {
                        setBackgroundColor(
                            currentScrollColor
                        )
                    }
                }
            }
        })
        indicator.setOnIndicatorItemClickListener(Indicator.OnIndicatorItemClickListener { v, position ->
            when {
                // The videos tab opens the video screen by route and returns true; this branch
                // never calls setCurrentItem, so the pager stays where it was.
                titleList[position] == string(R.string.videos) -> {
                    go("/moment/tiktokVideo")
                    true
                }

                else -> {
                    // With the flag on, tapping companion lands on the mine-companion page when
                    // the search type is "3"; onPageSelected then maps the indicator back to the
                    // companion tab.
                    if (isNewFunEvent && position == titleList.indexOf(string(R.string.label_companion_tab))) {
                        if (CompanionTypeManager.getInstance().getCompanionSearchType().value == "3") {
                            vp.setCurrentItem(
                                titleList.indexOf(string(R.string.label_mine_companion_tab)),
                                false
                            )
                        } else {
                            vp.setCurrentItem(position, false)
                        }
                    } else {
                        vp.setCurrentItem(position, false)
                    }
                    false
                }
            }
        })
        indicator.setOnItemSelectListener { selectItemView, select, preSelect ->
            //用户再次选中当前tab时回到顶部
            val frg = pages[select]
            // A second tap on the tab that is already active scrolls its page to the top, if that
            // page implements PageScrollTopInterface.
            if (frg is PageScrollTopInterface && select == lastActivePosition && isFormUser) {
                frg.onScrollTop()
            }
            isFormUser = true
            if (titleList[select] == string(R.string.blogs_upper)
                || titleList[select] == string(R.string.moments_upper)
                || titleList[select] == string(R.string.label_companion_tab)
                || titleList[select] == string(R.string.label_mine_companion_tab)
            ) {
                ivFilter.visible()
            } else {
                ivFilter.gone()
            }
            // Each selection of companion marks its tip as seen, redraws the tip and logs a
            // page-view event.
            if (titleList[select] == string(R.string.label_companion_tab)) {
                SharedPreferenceUtil.put("show_companion_new", true)
                updateIndicatorText()
                AnalysisHelper.logEvent("Events_Page_View")
            }
        }
        // createFragment returns the prebuilt instances from pages rather than new ones; the
        // adapter works through this fragment's childFragmentManager and lifecycle.
        vp.adapter = object : FragmentStateAdapter(childFragmentManager, lifecycle) {
            override fun getItemCount(): Int = pages.size

            override fun createFragment(position: Int): Fragment = pages[position]
        }
        vp.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                var newPosition = position
                // A pager on mine companion with search type "3" is reported to the indicator as
                // the companion position, the only visible tab for both pages. Example with titles
                // APP CENTER, moments, companion and mine companion: pager position 3 becomes
                // indicator position 2, and lastActivePosition becomes 2.
                if (isNewFunEvent && titleList[position] == string(R.string.label_mine_companion_tab) && CompanionTypeManager.getInstance().getCompanionSearchType().value == "3") {
                    newPosition = titleList.indexOf(string(R.string.label_companion_tab))
                }
                indicatorView.setCurrentItem(newPosition)
                lastActivePosition = newPosition
                isFormUser = false
            }
        })
    }

    private fun updateIndicatorText() {
        // Comes out as -1 when there is no companion title, and then nothing is updated.
        val tabPosition = this.titleList.indexOf(string(R.string.label_companion_tab))
        if (tabPosition >= 0) {
            // Stays false until the companion tab is first selected; the negated flag is passed
            // on, so the second argument is true only before that first selection.
            val showNew =
                SharedPreferenceUtil.get("show_companion_new", false)
            if (showNew) {
                indicatorView.updateNewTipsUseImage(tabPosition, false)
            } else {
                indicatorView.updateNewTipsUseImage(tabPosition, true)
            }
        }
    }

    private fun observeBadge() {
        // All four sources lead to the same refresh, so a change in any of them redraws the first
        // tab's unread mark.
        BadgeManager.getInstance().badgeLiveData.observe(this) {
            refreshAppCenterWithBottle()
        }
        BottleBadgeManger.getInstance().beachCount.observe(this) {
            refreshAppCenterWithBottle()
        }
        BottleBadgeManger.getInstance().pickCount.observe(this) {
            refreshAppCenterWithBottle()
        }
        BottleBadgeManger.getInstance().throwCount.observe(this) {
            refreshAppCenterWithBottle()
        }
    }

    private fun refreshAppCenterWithBottle() {
        // Acts only when the bottle-draft flag is on; it needs the badge LiveData to already hold
        // a value and passes its newDriftCount for tab 0, the APP CENTER tab.
        if (com.ralrofen.libs.extend.boolean(R.bool.has_bottle_draft)) {
            val badgeEntity = BadgeManager.getInstance().badgeLiveData.value
            indicatorView.updateAppCenterUnread(0, badgeEntity!!.newDriftCount)
        }
    }

    private fun showBlogPopLogic(blogFragment: IBlogService, filterView: View, location: IntArray) {
        // Ignored while the blog page is loading, so the sort cannot change in the middle of a
        // request.
        if (blogFragment.isRequesting()) {
            return
        }
        // Example: an icon at screen position (900, 120) with a measured height of 48 puts the
        // popup's top-left corner at (900, 168).
        getBlogPopWindow(viewPager.currentItem).showAtLocation(
            filterView, Gravity.NO_GRAVITY,
            location[0],
            location[1] + filterView.measuredHeight
        )
        // Dims the window while the popup is open; the popup's dismiss listener restores alpha to
        // 1.
        val lp = requireActivity().window.attributes
        lp.alpha = 0.9f
        requireActivity().window.attributes = lp
    }

    /**
     * currentItem is read only by the callback built on the first call; later calls return the
     * cached popup unchanged.
     */
    private fun getBlogPopWindow(currentItem: Int): PopupWindow {
        if (blogPopupWindow == null) {
            blogPopupWindow =
                FilterPopupWindow(requireContext(),
                    BlogFilterManager.getInstance().getBlogSortList(),
                    BlogFilterManager.getInstance().getBlogFilerEntity().getSortTypeEntity(),
                    {
                        // A sort picked during a load resets the popup's checked item to the
                        // stored sort; otherwise the new sort is written back to BlogFilterManager
                        // and the page refreshes with it.
                        if (fragments[currentItem] is IBlogService) {
                            if ((fragments[currentItem] as IBlogService).isRequesting()) {
                                (blogPopupWindow as FilterPopupWindow).notifyChoosePosition(
                                    BlogFilterManager.getInstance().getBlogFilerEntity()
                                        .getSortTypeEntity()
                                )
                            } else {
                                val bean =
                                    BlogFilterManager.getInstance().getBlogFilerEntity()
                                bean.setSortTypeEntity(it)
                                BlogFilterManager.getInstance().setBlogFilerEntity(bean)
                                (fragments[currentItem] as IBlogService).refreshPage()
                            }
                        }
                    }
                )
            blogPopupWindow!!.setOnDismissListener {
                val lp = requireActivity().window.attributes
                lp.alpha = 1f
                requireActivity().window.attributes = lp
            }
        }
        return blogPopupWindow!!
    }

    private fun showCompanionPopLogic(baseFragment: BaseFragment, filterView: View, location: IntArray) {
        // Only a CompanionFragment is checked for a running request; any other page opens the
        // popup directly.
        if (baseFragment is CompanionFragment && baseFragment.isRequesting())
            return
        getCompanionPopWindow(baseFragment).showAtLocation(
            filterView, Gravity.NO_GRAVITY,
            location[0],
            location[1] + filterView.measuredHeight
        )
        val lp = requireActivity().window.attributes
        lp.alpha = 0.9f
        requireActivity().window.attributes = lp
    }

    private fun showAllPopLogic(allFragment: AllFragment, filterView: View, location: IntArray) {
        if (allFragment.isRequesting())
            return
        // Same placement and dimming as the blog popup.
        getAllMomentPopWindow(allFragment).showAtLocation(
            filterView, Gravity.NO_GRAVITY,
            location[0],
            location[1] + filterView.measuredHeight
        )
        val lp = requireActivity().window.attributes
        lp.alpha = 0.9f
        requireActivity().window.attributes = lp
    }

    /**
     * Built once around the AllFragment given on the first call; later calls return the cached
     * window.
     */
    private fun getAllMomentPopWindow(allFragment: AllFragment): PopupWindow {
        if (allMomentPopupWindow == null) {
            allMomentPopupWindow =
                FilterPopupWindow(requireContext(),
                    MomentFilterManager.getInstance().getMomentSortList(),
                    MomentFilterManager.getInstance().getMomentFilerEntity().getSortTypeEntity(),
                    {
                        // Same rule as the blog popup: a pick made mid-request reverts to the
                        // stored sort, and any other pick is saved to MomentFilterManager and
                        // triggers a refresh.
                        if (allFragment.isRequesting()) {
                            (allMomentPopupWindow as FilterPopupWindow).notifyChoosePosition(
                                MomentFilterManager.getInstance().getMomentFilerEntity()
                                    .getSortTypeEntity()
                            )
                        } else {
                            val bean =
                                MomentFilterManager.getInstance().getMomentFilerEntity()
                            bean.setSortTypeEntity(it)
                            MomentFilterManager.getInstance().setMomentFilerEntity(bean)
                            allFragment.refresh()
                        }
                    }
                )
            allMomentPopupWindow!!.setOnDismissListener {
                val lp = requireActivity().window.attributes
                lp.alpha = 1f
                requireActivity().window.attributes = lp
            }
            (allMomentPopupWindow as FilterPopupWindow).setPopWidth(220.dp.toInt())
        }
        return allMomentPopupWindow!!
    }


    private fun getCompanionPopWindow(baseFragment: BaseFragment): PopupWindow {
        // Built once, but on every call, after the cache check, the checked option is resynced to
        // the saved search type, so each open shows the current type.
        if (companionPopupWindow == null) {
            companionPopupWindow =
                FilterPopupWindow(
                    requireContext(),
                    CompanionTypeManager.getInstance().getCompanionInviteTypePlural().map { entry ->
                        FilterSortTypeEntity(
                            entry.value,
                            entry.key.toString()
                        )
                    }.toList(),
                    CompanionTypeManager.getInstance()
                        .getCompanionSearchType(),
                    {
                        // With the flag on, the pick is saved without a request check, the
                        // companion page is refreshed if it is a CompanionFragment, and the
                        // subEventPath route is posted so the observer moves the pager to
                        // companion or mine companion according to the new type.
                        if (isNewFunEvent) {
                            CompanionTypeManager.getInstance().saveCompanionSearchType(it)
                            (fragments[titleList.indexOf(string(R.string.label_companion_tab))] as? CompanionFragment)?.refresh()
                            PageManger.getInstance().subPage
                                .setValue("/tabAppCenter/subEventPath")
                        } else {
                            // With the flag off, only a CompanionFragment argument reacts, and a
                            // pick made mid-request reverts the checked item to the saved type.
                            if (baseFragment is CompanionFragment) {
                                if (baseFragment.isRequesting()) {
                                    (companionPopupWindow as FilterPopupWindow).notifyChoosePosition(
                                        CompanionTypeManager.getInstance()
                                            .getCompanionSearchType()
                                    )
                                } else {
                                    CompanionTypeManager.getInstance().saveCompanionSearchType(it)
                                    baseFragment.refresh()
                                }
                            }
                        }
                    }
                )
            companionPopupWindow!!.setOnDismissListener {
                val lp = requireActivity().window.attributes
                lp.alpha = 1f
                requireActivity().window.attributes = lp
            }
            (companionPopupWindow as FilterPopupWindow).setPopWidth(240.dp.toInt())
        }
        (companionPopupWindow as? FilterPopupWindow)?.notifyChoosePosition(
            CompanionTypeManager.getInstance().getCompanionSearchType()
        )
        return companionPopupWindow!!
    }

    override fun onResume() {
        super.onResume()
        // Redraws the companion tip on every resume, reading the saved flag again.
        updateIndicatorText()
    }

}

/*
 * Shows a vertically paged, full-screen feed of video moments loaded page by page from the
 * timeline API, and plays the clip on the current page through the shared GSYVideoManager player.
 * createRequest fills dataList, which TiktokVideoPageAdapter renders; after each load or page
 * change, playPosition finds the visible holder, starts its player and may launch the one-time
 * guide. The bottom navigation and the top indicator repeat the main screen's tabs: choosing
 * another tab writes its index into PageManger and finishes this activity. EventBus events for
 * likes, comments, deletions and blocks change dataList in place, and blockEventConsumption defers
 * restarting playback to onResume after some removals.
 */
package com.ralrofen.moment.tiktok_video.activity

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.alibaba.android.arouter.facade.annotation.Route
import com.blankj.utilcode.util.ActivityUtils
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.navigation.NavigationBarView
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.badgeview.QBadgeView
import com.ralrofen.common.data.VideoFilterManager
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.FilterPopupWindow
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.CustomMasonRecyclerIndicatorView
import com.ralrofen.common.extend.CustomMasonTextWidthColorBar
import com.ralrofen.common.guide.GuideHelper
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.applyImmersion
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.insets.WindowInsetsHelper
import com.ralrofen.libs.insets.fixInsetsByMargin
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.moment.R
import com.ralrofen.moment.event.MomentStateEvent
import com.ralrofen.moment.new_moment.AddMomentActivity2
import com.ralrofen.moment.tiktok_video.TiktokAddVideoGuide
import com.ralrofen.moment.tiktok_video.TiktokSwipeGuide
import com.ralrofen.moment.tiktok_video.adapter.TiktokIndicatorAdapter
import com.ralrofen.moment.tiktok_video.adapter.TiktokVideoAdapterHolder
import com.ralrofen.moment.tiktok_video.adapter.TiktokVideoPageAdapter
import com.ralrofen.moment.tiktok_video.dialog.TiktokCommentDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.shizhefei.view.indicator.slidebar.ScrollBar
import com.shuyu.gsyvideoplayer.GSYVideoManager
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/moment/tiktokVideo")
class TiktokVideoActivity : BaseActivity() {

    companion object {
        /**
         * SharedPreferences key. initGuide reads it to skip the guide and writes true once all
         * guide steps are done.
         */
        const val TIKTOK_VIDEO_GUIDE = "TIKTOK_VIDEO_GUIDE"
    }

    private val loadingView: DataLoadingView by bind(R.id.load_view)
    private val csToolbar: ConstraintLayout by bind(R.id.cs_toolbar)
    private val ivFilter: ImageView by bind(R.id.iv_filter)
    /**
     * Built on first use by the videoMomentPopWindow getter and reused after that.
     */
    private var videoMomentPopupWindow: PopupWindow? = null
    private val vpVideoPage: ViewPager2 by bind(R.id.vp_video_page)
    private val refreshLayout: SmartRefreshLayout by bind(R.id.refresh_layout)
    private val indicatorView: CustomMasonRecyclerIndicatorView by bind(R.id.indicator_view)
    private val navigation: BottomNavigationView by bind(R.id.navigation)

    private var tiktokPageAdapter: TiktokVideoPageAdapter? = null
    /**
     * Rows shown by the pager adapter. Every change here is followed by notifyDataSetChanged or a
     * targeted adapter update.
     */
    private val dataList = mutableListOf<TimeLineEntity>()
    /**
     * 1-based page number sent as "page". createRequest resets it to 1 on refresh, and load-more
     * increments it before requesting.
     */
    private var currentVideoPage = 1
    /**
     * Keeps initGuide to one run per activity instance, because playPosition calls it on every
     * successful play.
     */
    private var guideIsInit = false
    /**
     * Last progress value seen by trackPlayEvent, so each quarter milestone is logged only when it
     * is first crossed in a play.
     */
    private var lastProgress = 0L
    /**
     * Set when items were removed and playback must restart. onResume restarts the current page
     * and clears it.
     */
    private var blockEventConsumption = false

    /**
     * One badge per bottom navigation item, for menu positions 0 to 4, created in initBadge.
     */
    private lateinit var discoverBadge: QBadgeView
    private lateinit var appCenterBadge: QBadgeView
    private lateinit var messageBadge: QBadgeView
    private lateinit var contactBadge: QBadgeView
    private lateinit var meBadge: QBadgeView

    override fun getLayoutId(): Int = R.layout.activity_tiktok_video

    /**
     * createRequest runs before initViewPage creates the adapter. Its success callback reaches
     * tiktokPageAdapter only through null-checked calls.
     */
    override fun initView() {
        WindowInsetsHelper.initWindowFlag(this)
        // Margins keep the toolbar and the navigation bar clear of the system bars once the window
        // is made immersive.
        csToolbar.fixInsetsByMargin()
        navigation.fixInsetsByMargin()
        window.applyImmersion()
        ivFilter.click {
            showVideoPopLogic(it)
        }
        loadingView.loadingView.setBackgroundColor(Color.BLACK)
        // The empty state's button opens the moment composer.
        loadingView.getEmptyView().findViewById<View>(R.id.tv_tiktok_video_empty).click {
            ActivityUtils.startActivity(
                Intent(
                    this@TiktokVideoActivity,
                    AddMomentActivity2::class.java
                )
            )
        }
        // First load of page 1, with the full-screen loader shown instead of the pull indicators.
        createRequest(isRefresh = false, isShowLoading = true)
        initIndicator()
        initNavBar()
        initBadge()
        initViewPage()
        initRefresh()
        EventBusHelper.register(this)
    }

    /**
     * Each badge is bound to the menu item at the same position, so this order must follow the
     * menu order.
     */
    private fun initBadge() {
        discoverBadge = QBadgeView(this)
        bindNavBadgeView(0, discoverBadge)
        appCenterBadge = QBadgeView(this)
        bindNavBadgeView(1, appCenterBadge)
        messageBadge = QBadgeView(this)
        bindNavBadgeView(2, messageBadge)
        contactBadge = QBadgeView(this)
        bindNavBadgeView(3, contactBadge)
        meBadge = QBadgeView(this)
        bindNavBadgeView(4, meBadge)
    }


    /**
     * Attaches badgeView to the navigation item at position and styles it. The styling runs at
     * once, while the placement waits for layout.
     */
    private fun bindNavBadgeView(position: Int, badgeView: QBadgeView) {
        val menuItem = navigation.menu.getItem(position)
        val itemView = navigation.findViewById<NavigationBarItemView>(menuItem.itemId)
        val iconView =
            itemView.findViewById<ImageView>(com.google.android.material.R.id.navigation_bar_item_icon_view)
        // View widths and on-screen positions are only known after layout, so the offsets are
        // computed in a posted runnable.
        itemView.post {
            val width = iconView.width
            // Horizontal offset is half the item width minus the icon width. For example, a 120px
            // item with a 48px icon gives 12, and 9dp is then subtracted.
            val right = itemView.width / 2 - width
            val array = IntArray(2)
            val array1 = IntArray(2)
            iconView.getLocationOnScreen(array)
            itemView.getLocationOnScreen(array1)
            // Icon top relative to the item top, taken from the difference of their on-screen y
            // coordinates.
            val top = array[1] - array1[1]

            badgeView.bindTarget(itemView)
            badgeView.setGravityOffset(right.toFloat() - 9.dp2Px(), top.toFloat() - 9.dp2Px(), false)
        }
        badgeView.setShowShadow(false)
        badgeView.setBadgeTextSize(badgeView.dimen(com.ralrofen.common.R.dimen.badge_text_size), false)
        badgeView.setBadgePadding(badgeView.dimen(com.ralrofen.common.R.dimen.badge_padding), false)
        badgeView.setBadgeBackground(badgeView.drawable(com.ralrofen.common.R.drawable.bg_badge))
        badgeView.setBadgeTextColor(badgeView.color(com.ralrofen.common.R.color.badge_text_color))
    }

    /**
     * Restyles every item for a dark screen: white indicator line, and white icon tint except
     * index 2, which gets its own white message selector.
     */
    private fun initNavBar() {
        val childAt = navigation.getChildAt(0)
        if (childAt is ViewGroup) {
            childAt.children.forEachIndexed { index, view ->
                view.findViewById<View>(com.ralrofen.common.R.id.nav_line_view)
                    .setBackgroundResource(R.drawable.selector_tab_indicator_white)
                // Returning true consumes long presses, so a long press on an item has no further
                // effect.
                view.setOnLongClickListener {
                    true
                }
                val imageIcon =
                    view.findViewById<ImageView>(com.google.android.material.R.id.navigation_bar_item_icon_view)
                if (index == 2) {
                    imageIcon.setImageResource(R.drawable.selector_tab_message_white)
                } else {
                    imageIcon.imageTintList = ColorStateList.valueOf(Color.WHITE)
                }
            }
        }

        // Preselects the app center item. The selection listener is set only afterwards, so this
        // does not trigger navigation and finish.
        navigation.selectedItemId = com.ralrofen.common.R.id.navigation_app_center

        disableShiftMode(navigation)

        // Maps the menu id to a main page index, publishes it and closes this screen. Unknown ids
        // return false and leave the selection as it was.
        navigation.setOnItemSelectedListener { item ->
            PageManger.getInstance().isConversationTab().value = false
            val index = when (item.itemId) {
                com.ralrofen.common.R.id.navigation_spark -> 0
                com.ralrofen.common.R.id.navigation_app_center -> 1
                com.ralrofen.common.R.id.navigation_message -> 2
                com.ralrofen.common.R.id.navigation_contacts -> 3
                com.ralrofen.common.R.id.navigation_profile -> 4
                else -> return@setOnItemSelectedListener false
            }
            PageManger.getInstance().mainPageByIndex.value = index
            finish()
            true
        }

        // Recomputes the badge numbers on each badge update. The contact badge changes only for
        // the listed observe types and otherwise keeps its previous number.
        BadgeManager.getInstance().badgeLiveData.observe(this) {
            meBadge.badgeNumber = it.newRequestedPriAlbum + it.newRequestedPhoto
            when (it.observeType) {
                "all", "likedme", "matched", "visitedme" ->
                    contactBadge.badgeNumber = it.newLikedMe + it.newVisitedMe + it.newMatched
            }
            // The message badge shows new messages plus the sum of these notification counters.
            val num =
                it.newSiteNotificationCount + it.newBlogCount + it.newAcceptViewProfile + it.newRequestViewProfile +
                        it.newPhotoLikeCount + it.newTopicNotification
            messageBadge.badgeNumber = it.newMessage + num
            appCenterBadge.badgeNumber = BadgeManager.getInstance().badgeLiveData.value!!.newDriftCount;
        }

    }

    /**
     * Shows every label and turns off shifting for each item. An exception inside the try block is
     * logged and not thrown.
     */
    fun disableShiftMode(view: BottomNavigationView) {
        val menuView = view.getChildAt(0) as BottomNavigationMenuView

        try {
            // set item label always show
            menuView.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED
            for (i in 0 until menuView.childCount) {
                (menuView.getChildAt(i) as BottomNavigationItemView).setShifting(false)
            }
        } catch (e: Exception) {
            Log.e("NavigationView", "Unable to get shift mode field", e)
        }
    }

    /**
     * Sets a 2dp white bar at the bottom of the indicator and selects the "videos" title as the
     * current item.
     */
    private fun initIndicator() {
        indicatorView.setScrollBar(
            CustomMasonTextWidthColorBar(
                this,
                indicatorView,
                Color.WHITE,
                2.dp2Px(),
                ScrollBar.Gravity.BOTTOM
            )
        )
        val indicatorAdapter = TiktokIndicatorAdapter(this)
        indicatorView.adapter = TiktokIndicatorAdapter(this)
        // The current item is the index of the "videos" string in the adapter's title list.
        indicatorView.currentItem =
            indicatorAdapter.titleList.indexOf(com.ralrofen.common.R.string.videos.string())
        // Tapping any other title calls goFeatTab and returns true. Tapping the "videos" title
        // returns false and does nothing here.
        indicatorView.setOnIndicatorItemClickListener { _, i ->
            if (indicatorAdapter.titleList[i] != com.ralrofen.common.R.string.videos.string()) {
                goFeatTab(i)
                true
            } else {
                false
            }
        }
        // During transitions, the item at i gets white hind_semibold text: alpha 1 and 16sp if it
        // is current, else alpha 0.5. The size is also 16sp once f reaches 1.
        indicatorView.setOnTransitionListener { _, i, f ->
            indicatorView.getItemView(i)!!.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicator).apply {
                setTextColor(Color.WHITE)
                alpha = if (indicatorView.currentItem == i) 1.0f else 0.5f
                typeface =
                    ResourcesCompat.getFont(context, com.ralrofen.libs.R.font.hind_semibold)
                textSize = if (indicatorView.currentItem == i || f == 1f) 16f else 15f
            }
        }
    }

    /**
     * Publishes the sub-page index and closes this screen, so the main screen can show that sub
     * page.
     */
    private fun goFeatTab(position: Int) {
        PageManger.getInstance().subPageByIndex.value = position
        finish()
    }

    /**
     * Shows the swipe guide and then the add-video guide anchored on view. The preference is
     * written only in the all-done callback, so if that never fires, a later instance shows the
     * guide again.
     */
    private fun initGuide(view: View) {
        if (SharedPreferenceUtil.get(TIKTOK_VIDEO_GUIDE, false) || guideIsInit) return
        guideIsInit = true
        GuideHelper.with(this)
            .addProvider(TiktokSwipeGuide())
            .addProvider(TiktokAddVideoGuide(view))
            .setAllDoneCallback {
                SharedPreferenceUtil.put(TIKTOK_VIDEO_GUIDE, true)
            }
            .show()
    }

    private fun initRefresh() {
        // Pull-to-refresh and auto load-more are off, so new pages load only when the user pulls
        // up the footer.
        refreshLayout.setEnableScrollContentWhenLoaded(false)
        refreshLayout.setEnableAutoLoadMore(false)
        refreshLayout.setEnableRefresh(false)
        val baseListRefreshHeader = BaseListRefreshHeader(refreshLayout.context)
        val baseListRefreshFooter = BaseListRefreshFooter(refreshLayout.context)
        refreshLayout.setRefreshHeader(baseListRefreshHeader)
        refreshLayout.setRefreshFooter(baseListRefreshFooter)

        // Registered even though pull-to-refresh is disabled. A refresh started through the layout
        // still resets to page 1 and jumps to the first item.
        if (refreshLayout.isRefreshing) refreshLayout.finishRefresh();
        refreshLayout.setOnRefreshListener {
            currentVideoPage = 1
            createRequest(isRefresh = true, isShowLoading = false, needBackFirstItem = true)
        }
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The page is advanced before the request. isRefresh false keeps it and appends
                // the results to dataList.
                ++currentVideoPage
                createRequest(isRefresh = false, isShowLoading = false)
            }
        })
    }

    private fun initViewPage() {
        // The adapter lambdas, in order, open comments, mark a video watched, show the more menu,
        // open a hashtag list and report play progress.
        tiktokPageAdapter = TiktokVideoPageAdapter(
            dataList,
            { position, timeLineEntity ->
                TiktokCommentDialog(this, timeLineEntity.timelineId) {
                    timeLineEntity.commentsCount = it
                    tiktokPageAdapter?.changeCommentCount(position)
                }.show()
            },
            { momentUserId, attachId ->
                if (boolean_(com.ralrofen.common.R.bool.app_need_mark_video_visit)) {
                    markVideoVideoVisited(momentUserId, attachId)
                }
            },
            { position, timeLineEntity ->
                showBottomDialog(timeLineEntity)
            },
            {
                // The hashtag entry's key and value become the target screen's id and title.
                go("/moment/hashTagMoments", this) {
                    withLong("moment/hashTagMoments/id", it.key)
                    withString("moment/hashTagMoments/title", it.value)
                }
            },
            { timelineEntity, progress, position, duration ->
                if (timelineEntity.timelineType == "18") {
                    trackPlayEvent(progress, position, duration)
                }
            }
        )
        vpVideoPage.apply {
            overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            // Keeps one page on each side alive, so neighbouring holders already exist when a
            // swipe settles.
            offscreenPageLimit = 1
            adapter = tiktokPageAdapter
        }
        // Switches playback only while the shared player is playing one of this feed's holders at
        // a different position. If nothing is playing (playPosition below 0), selecting a page
        // does not start a video here.
        vpVideoPage.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                val playPosition = GSYVideoManager.instance().playPosition
                if (playPosition >= 0
                    && GSYVideoManager.instance().playTag == "TiktokVideoAdapterHolder"
                ) {
                    if (position != playPosition) {
                        GSYVideoManager.releaseAllVideos()
                        this@TiktokVideoActivity.playPosition(position)
                    }
                }
            }
        })
    }

    /**
     * The more menu offers delete for the current user's own moments, and block and report for
     * anyone else's.
     */
    private fun showBottomDialog(item: TimeLineEntity) {
        val isUser = item.userId == UserManager.getInstance().user?.userId

        MoreDialog.Builder(this).run {
            if (isUser) addDeleteItem { deleteDialog(item) }
            else {
                addBlockItem { block(item) }
                addReportItem { report(item) }
            }
            cancelButton(
                typeface = ResourcesCompat.getFont(
                    this@TiktokVideoActivity,
                    com.ralrofen.libs.R.font.hind_medium
                )
            ).build().show()
        }
    }

    /**
     * The dialog's first callback sends the block request with the value it supplies. The second
     * callback opens the report screen instead.
     */
    private fun block(item: TimeLineEntity) {
        BlockUserDialog(this, {
            ApiService.getApi()
                .blockUser(item.userId, it)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    // The posted event also reaches onUpdateUserStateEvent in this activity, which
                    // removes that user's videos and refreshes.
                    if (it.result) EventBusHelper.post(
                        UpdateUserStateEvent(
                            item.userId,
                            isBlocked = 1
                        )
                    )
                    // Runs on every successful response, even when it.result is false.
                    UserManager.getInstance().removeUserInfo(item.userId)
                }, {
                    ToastUtils.textToast(it.message)
                }))
        }) {
            report(item)
        }.show()
    }

    private fun report(item: TimeLineEntity) {
        // Reports use type "6", and is_video is true only for type "18" moments.
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId)
            withString("type_report", "6")
            withString("moment_id", item.timelineId)
            withBoolean("is_video", item.timelineType == "18")
        }
    }

    private fun deleteDialog(item: TimeLineEntity) {
        CustomAlertDialog(
            this,
            message = getString(R.string.delete_moment_dialog_content),
            leftText = getString(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = getString(com.ralrofen.common.R.string.label_YES),
            rightClick = {
                delete(item)
            }
        ).show()
    }

    private fun delete(timeLine: TimeLineEntity) {
        // On success, posts MomentStateEvent 1003. onEvent here then removes the moment from the
        // pager.
        ApiService.getApi().deleteTimeline(timeLine.timelineId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                EventBusHelper.post(MomentStateEvent(timeLine, 1003))
            }, {
                ToastUtils.textToast(it.message)
            }, {}))
    }

    private fun markVideoVideoVisited(momentUserId: String, attachId: String) {
        // Fire-and-forget request: no context and empty callbacks, so its outcome does not affect
        // the screen.
        ApiService.getApi()
            .markVideoVisited(momentUserId, attachId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(null, {}, {}, {}))
    }

    /**
     * Opens the filter popup at the icon's left edge, 10dp above its bottom, and dims the window
     * to 0.9 alpha. The popup's dismiss listener restores full alpha.
     */
    private fun showVideoPopLogic(filterView: View) {
        val array = IntArray(2)
        filterView.getLocationOnScreen(array)
        videoMomentPopWindow.showAtLocation(
            filterView,
            Gravity.NO_GRAVITY,
            array[0],
            array[1] + filterView.measuredHeight - 10.dp2Px()
        )
        val attributes = window.attributes
        attributes.alpha = 0.9f //透明值
        window.attributes = attributes
    }

    /**
     * Builds the filter popup once, with the current sort list and the stored selection.
     */
    private val videoMomentPopWindow: PopupWindow
        get() {
            if (videoMomentPopupWindow == null) {
                val destView = FilterPopupWindow(
                    this,
                    VideoFilterManager.getInstance().videoSortList,
                    VideoFilterManager.getInstance().videoFilter.sortTypeEntity,
                    {
                        // While a load, refresh or full-screen loading is in progress, the choice
                        // is rejected and the popup is reset to the stored sort.
                        if (refreshLayout.isLoading || refreshLayout.isRefreshing || loadingView.currentState == "type_loading") {
                            (videoMomentPopupWindow as FilterPopupWindow).notifyChoosePosition(
                                VideoFilterManager.getInstance().videoFilter.sortTypeEntity
                            )
                            return@FilterPopupWindow
                        }
                        // Stores the new sort, then reloads from page 1 with the loader shown and
                        // the pager moved back to the first item.
                        val videoFilter = VideoFilterManager.getInstance().videoFilter
                        videoFilter.sortTypeEntity = it
                        VideoFilterManager.getInstance().videoFilter = videoFilter
                        createRequest(
                            isRefresh = true,
                            isShowLoading = true,
                            needBackFirstItem = true
                        )
                    }
                )
                destView.setOnDismissListener {
                    val attributes = window.attributes
                    attributes.alpha = 1f
                    window.attributes = attributes
                }
                videoMomentPopupWindow = destView
            }
            return videoMomentPopupWindow!!

        }

    /**
     * Builds the query from the page, fixed types, the watched flag and the sort choice, and then
     * fetches one page. isRefresh resets to page 1 and replaces dataList. needBackFirstItem also
     * returns the pager to item 0.
     */
    fun createRequest(
        isRefresh: Boolean,
        isShowLoading: Boolean,
        needBackFirstItem: Boolean = false
    ) {
        val params = hashMapOf<String, String>()
        if (isRefresh) currentVideoPage = 1
        params["page"] = currentVideoPage.toString()
        params["type"] = "18,33"
        params["offset"] = "30"
        if (boolean_(com.ralrofen.common.R.bool.app_need_mark_video_visit)) {
            params["excludeWatched"] = "1"
        }
        // A sort value of the form key:value adds one extra parameter: "sort:hot" sets
        // params["sort"] = "hot". A value with no colon, or with two colons such as "a:b:c" (three
        // parts), adds nothing.
        VideoFilterManager.getInstance().videoFilter.sortTypeEntity.run {
            if (this.value.isNotEmpty() && this.value.contains(":")) {
                val split = this.value.split(":")
                if (split.size == 2) {
                    params[split[0]] = split[1]
                }
            }
        }
        if (isShowLoading) loadingView.showLoading()
        ApiService.getApi()
            .getTimeLines(params)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(null, {
                // The empty view appears only when page 1 comes back empty. An empty later page
                // keeps the current content and adds nothing.
                if (currentVideoPage == 1 && it.isEmpty()) {
                    loadingView.showEmptyView()
                } else if (isShowLoading) {
                    loadingView.showContentView()
                }
                // A refresh clears the list and releases the players before the new rows are
                // added. An empty refreshed page therefore leaves the list empty.
                if (isRefresh) {
                    dataList.clear()
                    tiktokPageAdapter?.notifyDataSetChanged()
                    GSYVideoManager.releaseAllVideos()
                }
                if (it.isNotEmpty()) {
                    dataList.addAll(it)
                    tiktokPageAdapter?.notifyDataSetChanged()
                    if (isRefresh && needBackFirstItem) vpVideoPage.setCurrentItem(0, false)
                    // Playback is posted so the pager can lay out the new rows first.
                    vpVideoPage.post {
                        playPosition(vpVideoPage.currentItem)
                    }
                }
            }, {
                // The error view's retry always does a full refresh from page 1 with the loader
                // and a jump to the first item.
                loadingView.showErrorView {
                    createRequest(
                        isRefresh = true,
                        isShowLoading = true,
                        needBackFirstItem = true
                    )
                }
            }, {
                // The completion callback stops both the refresh and the load-more indicators,
                // whichever one was active.
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }
            ))
    }

    /**
     * After 50ms, looks up the holder at position in ViewPager2's internal RecyclerView (its child
     * 0). If that holder is not bound yet, nothing plays and no guide is shown.
     */
    private fun playPosition(position: Int) {
        vpVideoPage.postDelayed({
            val holder =
                (vpVideoPage.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(
                    position
                )
            if (holder != null) {
                (holder as TiktokVideoAdapterHolder).getPlayer().startPlayLogic()
                // The add-video guide step is anchored on this holder's add-moment view.
                initGuide(holder.getAddMoment())
            }
        }, 50)
    }


    override fun onBackPressed() {
        // Back first leaves full-screen playback if the player is in it, and only otherwise closes
        // the screen.
        if (GSYVideoManager.backFromWindowFull(this)) return
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // The shared player pauses and resumes with this activity.
        GSYVideoManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The flag consumed here is set by a block, or a deletion while away, that removed items
        // from this list.
        GSYVideoManager.onResume(false)
        if (blockEventConsumption) {
            playPosition(vpVideoPage.currentItem)
            blockEventConsumption = false
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Only block events matter. A refresh is requested at once, and if the blocked user has
        // rows in the current list, they are also removed right away.
        if (event.isBlocked != 1) return
        createRequest(isRefresh = true, isShowLoading = false)
        val adapter = tiktokPageAdapter
        if (adapter !== null) {
            if (adapter.dataList.isNotEmpty()) {
                if (adapter.dataList.find { it.userId == event.userId } == null) return
            } else {
                return
            }
            // Playback is stopped before the rows are removed, and the flag makes the next
            // onResume restart the current page.
            GSYVideoManager.releaseAllVideos()
            blockEventConsumption = true
            dataList.removeAll { it.userId == event.userId }
            adapter.notifyDataSetChanged()
            // When the list becomes empty after removal, the first page is requested again as a
            // refresh with a loader shown.
            if (adapter.dataList.isEmpty()) {
                createRequest(isRefresh = true, isShowLoading = true)
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MomentStateEvent) {
        when (event.action) {
            1001 -> {
                val position = dataList.indexOfFirst {
                    it.timelineId == event.timeLineEntity.timelineId
                }
                // the moment may not be in this list
                if (position < 0) return
                dataList[position].likedCnt = event.timeLineEntity.likedCnt
                dataList[position].liked = event.timeLineEntity.liked
                tiktokPageAdapter?.changeLikeStatus(position)
            }
            1002 -> {
                val position = dataList.indexOfFirst {
                    it.timelineId == event.timeLineEntity.timelineId
                }
                if (position < 0) return
                dataList[position].commentsCount = event.timeLineEntity.commentsCount
                tiktokPageAdapter?.changeCommentCount(position)
            }
            1003 -> {
                val adapter = tiktokPageAdapter ?: return
                if (adapter.dataList.isEmpty()) return
                // Players are released and the adapter is notified even when the moment is not
                // found in this list.
                GSYVideoManager.releaseAllVideos()
                dataList.find { it.timelineId == event.timeLineEntity.timelineId }
                    ?.let { dataList.remove(it) }
                adapter.notifyDataSetChanged()
                // An empty list after the deletion triggers a load with the current page number,
                // not a refresh. Otherwise the current page starts playing again, at once when this
                // screen is in front, else from onResume.
                if (adapter.dataList.isEmpty()) {
                    createRequest(isRefresh = false, isShowLoading = true)
                } else if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    vpVideoPage.post {
                        playPosition(vpVideoPage.currentItem)
                    }
                } else {
                    blockEventConsumption = true
                }
            }
        }
    }

    /**
     * Logs analytics milestones for one play. progress is compared against 25, 50 and 75, and
     * position and duration are compared with each other, so they share a unit.
     */
    private fun trackPlayEvent(progress: Long, position: Long, duration: Long) {
        // A position under 1000 counts as the start of a play. It logs the start event and resets
        // lastProgress, so the milestones can fire again.
        if (position < 1000L) {
            AnalysisHelper.logEvent("Video_Play_Start")
            lastProgress = 0L
            return
        }

        if (progress == 0L) {
            lastProgress = 0L
            return
        }

        // Each milestone fires only when this call crosses it. For example, lastProgress 20 and
        // progress 55 logs both 25% and 50% together.
        if (progress >= 25L && lastProgress < 25L) {
            AnalysisHelper.logEvent("Video_Play_25%")
        }
        if (progress >= 50L && lastProgress < 50L) {
            AnalysisHelper.logEvent("Video_Play_50%")
        }
        if (progress >= 75L && lastProgress < 75L) {
            AnalysisHelper.logEvent("Video_Play_75%")
        }
        val deltaProgress = progress - lastProgress
        lastProgress = progress
        // Integer estimate of position per progress unit. The play counts as complete when the
        // time left is under that estimate times the last step. For example, duration 60000,
        // position 59000, progress 98 and lastProgress 96 give ratio 602 and a threshold of 1204,
        // and 1000 left is below that.
        val ratio = position / progress
        val remain = duration - position
        if (remain < ratio * deltaProgress) {
            AnalysisHelper.logEvent("Video_Play_Complete")
        }
    }

    override fun onDestroy() {
        // Unregisters from EventBus first, so no event handler runs during teardown. All players
        // are released after the base class is destroyed.
        EventBusHelper.unregister(this)
        super.onDestroy()
        GSYVideoManager.releaseAllVideos()
    }
}

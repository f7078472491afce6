/*
 * Loads app-center entries in three chained requests and shows them as a horizontal strip of the
 * user's added apps above a sortable vertical list of all other apps. needRequest starts the
 * chain: requestNewest fills appCenterMap[1], requestPopular fills appCenterMap[2], and
 * requestMyAppCenter builds AppCenterManager's myAppList. Only then does bindView wire the views,
 * the adapters, the LiveData observers and the EventBus subscription. Any failure along the way
 * shows an error view whose retry starts the chain again from the top. After that, adding an app,
 * changing the sort, or an event rebuilds the full list as the current sort's entries minus
 * myAppList and then calls updateView.
 */
package com.ralrofen.module_center

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.webkit.CookieManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.PageScrollTopInterface
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.entity.AppCenterEntity
import com.ralrofen.common.data.entity.AppCenterServiceEntity
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.dialog.ContestDialog
import com.ralrofen.common.event.ChangeAppCenterEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.UpdateAppReviewListEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.AppCenterManager
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.BottleBadgeManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.FixScrollLinearManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.view.scrollingpagerindicator.ScrollingPagerIndicator
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.intArray
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@SuppressLint("NotifyDataSetChanged")
class AppCenterFragment : BaseFragment(), PageScrollTopInterface {
    companion object {
        const val EXP_MAX_COUNT = 4
    }

    private val edit by bind<TextView>(R.id.edit)
    private val tvSort by bind<TextView>(R.id.tv_sort)
    private val tvSortTitle by bind<TextView>(R.id.tv_sort_title)
    private val arrow by bind<ImageView>(R.id.arrow)
    private val myAppEmpty by bind<TextView>(R.id.my_empty_tip)
    private val myAppContainer by bind<ConstraintLayout>(R.id.my_app_container)
    private val appCenterRecycler by bind<RecyclerView>(R.id.app_list)
    private val myAppsRecycler by bind<RecyclerView>(R.id.my_app_list)
    private val sortLayout by bind<LinearLayout>(R.id.btn)
    private val loadingView by bind<DataLoadingView>(R.id.loadingView)
    private val tvAllApp by bind<TextView>(R.id.tv_allApp)
    private val nestScroll by bind<NestedScrollView>(R.id.nest_scroll)
    private val scrollingPagerIndicator by bind<ScrollingPagerIndicator>(R.id.scrolling_pager_indicator)

    /**
     * Keyed by sort value (1 for the newest order, 2 for the most popular order). Both lists hold
     * the same entity objects from AppCenterManager.localCenterList, so a field changed through
     * one map is also changed in the other.
     */
    var appCenterMap : MutableMap<Int, List<AppCenterEntity>> = mutableMapOf()
    /**
     * Must match a key in appCenterMap. Several lines read appCenterMap[sortType] with !!, so a
     * stored value other than 1 or 2 would throw.
     */
    var sortType = 1
    private var myAppIsExpand = false
    /**
     * This one 15dp inset is shared by the snap helper, the initial strip scroll offset and the
     * pager indicator's rect, so all three stay aligned.
     */
    private val myAppCenterLeftOffset = dp2Px(15)

    override fun getLayoutResId() = R.layout.frg_app_center

    override fun initView(root: View) {
        // The key is per user. When there is no user, user?.userId is null and its toString()
        // gives the text "null", so every signed-out session shares one stored sort.
        sortType = SharedPreferenceUtil.get(UserManager.getInstance().user?.userId.toString() + "_KEY_APP_CENTER_SORT", 1)
        // Only starts the network chain. The views that need data are wired later in bindView,
        // once all three requests have succeeded.
        needRequest()
    }

    /**
     * Runs after requestMyAppCenter succeeds, so appCenterMap holds both sort lists and myAppList
     * is already set.
     */
    private fun bindView() {
        tvSort.text = AppCenterManager.sortMap[sortType]
        // The values "1" and "2" are parsed back into sortType, so they must stay equal to the
        // keys of appCenterMap.
        val list = mutableListOf<FilterSortTypeEntity>(
            FilterSortTypeEntity().apply {
                key = "Newest"
                value = "1"
            },
            FilterSortTypeEntity().apply {
                key = "Most Popular"
                value = "2"
            }
        )
        sortLayout.click {
            AppCenterFilterPopup(
                requireActivity(),
                tvSortTitle,
                list,
                list.firstOrNull { filter-> filter.value == sortType.toString() }!!,
                { entity ->
                    sortType = entity.value?.toInt() ?: sortType
                    tvSort.text = entity.key
                    SharedPreferenceUtil.put(UserManager.getInstance().user?.userId.toString() + "_KEY_APP_CENTER_SORT", sortType)
                    // The list is rebuilt from the chosen sort's map entry, minus the apps already
                    // in myAppList, so added apps do not appear again in the full list.
                    appCenterAdapter.data.clear()
                    appCenterAdapter.setList(appCenterMap[sortType]!!.minus(AppCenterManager.getInstance().myAppList.toSet()))
                    updateView()
                }, {
                    // Runs when the popup closes. It rotates the arrow to 360°, which looks the
                    // same as its starting angle, undoing the 180° turn made when the popup
                    // opened.
                    tvSortTitle.post {
                        arrow.animate().rotation(360f)
                    }
                }).show()
            arrow.animate().rotation(180f)
        }
        initAppList()
        updateView()
        edit.visible(AppCenterManager.getInstance().myAppList.isNotEmpty())
        edit.click {
            it.context.startActivity(Intent(it.context, EditAppCenterActivity::class.java))
        }

        // Observers and the EventBus registration are set up here, not in initView, so events
        // never reach adapters that have no data yet.
        registerObserver()
        getIdentifyKey()
        EventBusHelper.register(this)
    }

    /**
     * Lazy because the empty view inflation needs requireActivity(), which is only valid once the
     * fragment is attached. The four lambdas route button, rate, review and item clicks back to
     * this fragment.
     */
    private val appCenterAdapter by lazy {
        val clickBlock = { appCenterId: Int ->
            trackClickEvent(appCenterId)
        }
        val btnClickBlock = { item : AppCenterEntity ->
            addApp(item)
        }
        val rateClickBlock = { appCenterId : Int ->
            goToRateAppCenterPage(appCenterId)
        }
        val reviewClickBlock = { appCenterId : Int ->
            goToReviewListPage(appCenterId)
        }

        AppCenterAdapter(btnClickBlock, rateClickBlock, reviewClickBlock, clickBlock).apply {
            setEmptyView(UIHelper.inflate(requireActivity(), R.layout.layout_app_center_empty_view).apply {
                this.findViewById<TextView>(R.id.no_more_tip).buildSpannableString {
                    addText("If you want us to add others ", true)
                    addText("please let us know", true)
                }
            })
        }
    }

    private val myAppCenterAdapter by lazy {
        val rateClickBlock = { appCenterId : Int ->
            goToRateAppCenterPage(appCenterId)
        }
        val reviewClickBlock = { appCenterId : Int ->
            goToReviewListPage(appCenterId)
        }

        // The strip adapter gets only rate and review callbacks. Adding apps is done from the full
        // list.
        MyAppCenterAdapter(requireContext(), rateClickBlock, reviewClickBlock)
    }

    private fun needRequest() {
        loadingView.showLoading()
        requestNewest()
    }

    /**
     * Both sort requests call this with their own response. The first entry with a non-empty
     * contestId sets AppCenterManager's contest id and tag, so a later response overwrites what an
     * earlier one stored.
     */
    private fun updateContest(it: List<AppCenterServiceEntity>) {
        val contest = it.firstOrNull { it.contestId.isNotEmpty() }
        if (contest != null) {
            val tag = TypeEntity(contest.hashtag.id.toLong(), contest.hashtag.descr)
            AppCenterManager.getInstance().blogContestId = contest.contestId
            AppCenterManager.getInstance().blogContestTag = tag
            getContest(contest.contestId)
        }
    }

    /**
     * Contest ids with a fetch still in flight. Because both sort responses can pass the same id,
     * this keeps getContest from sending two requests at once for it.
     */
    private val pendingContestIds = mutableSetOf<String>()

    private fun getContest(contestId: String) {
        val dialogKey = "show_contest_dialog_$contestId"
        val showDialog = SharedPreferenceUtil.get<Boolean>(dialogKey, true)
        // add returns false when the id is already pending, so the duplicate call returns here.
        // The dialog flag defaults to true and becomes false only after the dialog has been shown.
        if (!showDialog || !pendingContestIds.add(contestId)) {
            return
        }
        ApiService.getApi().getContestList(2).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                success = {
                    pendingContestIds.remove(contestId)
                    try {
                        val l = it.firstOrNull { l -> l.id == contestId }
                        if (l != null
                            && boolean(com.ralrofen.common.R.bool.has_help_fund)
                            && l.id.isNotEmpty()
                            && l.isPopup == "0"
                        ) {
                            // requireContext() throws if the fragment has been detached by the
                            // time the response arrives. The catch below absorbs that, and the
                            // flag then stays true.
                            ContestDialog(requireContext(), l.id).show()
                            // Saved after show(), so this contest's dialog is shown at most once
                            // on this device.
                            SharedPreferenceUtil.put(dialogKey, false)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                },
                error = { pendingContestIds.remove(contestId) }
            ))
    }

    private fun requestNewest() {
        ApiService.getApi()
            .getAppCenterItems(1)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                this,
                success = {
                    if (it.isNotEmpty()) {
                        updateContest(it)
                        val remoteList = mutableListOf<AppCenterEntity>()
                        // Only ids found both in this resource array and in localCenterList make
                        // it into remoteList. Server items outside that set are dropped.
                        val appCenters = if (AppUtil.isDebug()) intArray(com.ralrofen.common.R.array.app_centers_test) else intArray(com.ralrofen.common.R.array.app_centers)
                        it.forEach { item ->
                            appCenters.firstOrNull { id -> id == item.id }?.apply {
                                // The local entity is changed in place and added itself, not a
                                // copy. For example, a server item with id 5, an empty itemTitle
                                // and a non-empty itemDetail keeps the local title, takes the
                                // server content, and overwrites the review count, review list and
                                // average score.
                                AppCenterManager.localCenterList.firstOrNull { entity -> entity.id == item.id }
                                  ?.apply {
                                       // item 9 keeps its local title
                                       if (item.id != 9) {
                                           if (item.itemTitle.isNotEmpty()) {
                                               this.title = item.itemTitle
                                           }
                                       }
                                       if (item.itemDetail.isNotEmpty()) {
                                           this.content = item.itemDetail
                                       }
                                      this.reviewCnt = item.reviewCnt
                                      this.reviewList = item.reviewList
                                      this.avgScore = item.avgScore
                                      remoteList.add(this)
                                  }
                            }
                        }
                        // An empty match set counts as a failure. A response that is empty itself
                        // skips this block and changes no view.
                        if (remoteList.isNotEmpty()) {
                            appCenterMap[1] = remoteList
                            // The popular request only starts after the newest list is stored, so
                            // the chain runs strictly one request after another.
                            requestPopular()
                        } else {
                            loadingView.showErrorView {
                                needRequest()
                            }
                       }
                    }
                },
                error = {
                    loadingView.showErrorView {
                        needRequest()
                    }
                }
            ))
    }

    private fun requestPopular() {
        ApiService.getApi()
            .getAppCenterItems(2)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                this,
                success = {
                    if (it.isNotEmpty()) {
                        updateContest(it)
                        val remoteList = mutableListOf<AppCenterEntity>()
                        // Uses the same filter and in-place update as requestNewest. Because the
                        // entities are shared, the values from this response replace the ones the
                        // newest response wrote.
                        val appCenters = if (AppUtil.isDebug()) intArray(com.ralrofen.common.R.array.app_centers_test) else intArray(com.ralrofen.common.R.array.app_centers)
                        it.forEach { item ->
                            appCenters.firstOrNull { id -> id == item.id }?.apply {
                                AppCenterManager.localCenterList.firstOrNull { entity -> entity.id == item.id }
                                    ?.apply {
                                        // item 9 keeps its local title
                                        if (item.id != 9) {
                                            if (item.itemTitle.isNotEmpty()) {
                                                this.title = item.itemTitle
                                            }
                                        }
                                        if (item.itemDetail.isNotEmpty()) {
                                            this.content = item.itemDetail
                                        }
                                        this.reviewCnt = item.reviewCnt
                                        this.reviewList = item.reviewList
                                        this.avgScore = item.avgScore
                                        remoteList.add(this)
                                    }
                            }
                        }
                        if (remoteList.isNotEmpty()) {
                            appCenterMap[2] = remoteList
                            // My apps are resolved last because their ids are looked up in
                            // appCenterMap.
                            requestMyAppCenter()
                        } else {
                            loadingView.showErrorView {
                                needRequest()
                            }
                        }
                    }
                },
                error = {
                    loadingView.showErrorView {
                        needRequest()
                    }
                }
            ))
    }

    private fun requestMyAppCenter() {
        ApiService.getApi().getAppCenter()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                this,
                success = {
                    val myAppList = mutableListOf<AppCenterEntity>()
                    val localCenterList = appCenterMap[sortType]!!
                    it.distinct().forEach { id ->
                        localCenterList.firstOrNull { item -> item.id == id }?.apply {
                            myAppList.add(this)
                        }
                    }
                    AppCenterManager.getInstance().myAppList = myAppList
                    loadingView.showContentView()
                    bindView()
                },
                error = {
                    loadingView.showErrorView {
                        needRequest()
                    }
                }
            ))
    }

    private fun viewMoreChange() {
        // Always passes true, so the strip shows every added app after any call.
        myAppCenterAdapter.setIsShowAll(true)
        myAppCenterAdapter.notifyDataSetChanged()
    }

    private fun registerObserver() {
        // Observers are registered only when this resource flag is set. Each of the four sources
        // redraws both adapters. observe(this) ties them to the fragment's lifecycle.
        if (boolean(com.ralrofen.common.R.bool.has_bottle_draft)) {
            BadgeManager.getInstance().badgeLiveData.observe(this) {
                appCenterAdapter.notifyDataSetChanged()
                myAppCenterAdapter.notifyDataSetChanged()
            }
            BottleBadgeManger.getInstance().beachCount.observe(this) {
                appCenterAdapter.notifyDataSetChanged()
                myAppCenterAdapter.notifyDataSetChanged()
            }
            BottleBadgeManger.getInstance().pickCount.observe(this) {
                appCenterAdapter.notifyDataSetChanged()
                myAppCenterAdapter.notifyDataSetChanged()
            }
            BottleBadgeManger.getInstance().throwCount.observe(this) {
                appCenterAdapter.notifyDataSetChanged()
                myAppCenterAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Recomputes every visibility from myAppList and the full-list adapter. Callers first change
     * that data and then call this.
     */
    internal fun updateView() {
        // The indicator is shown only when more than one app is in the strip.
        scrollingPagerIndicator.visible(AppCenterManager.getInstance().myAppList.size > 1)
        myAppEmpty.visible(AppCenterManager.getInstance().myAppList.isEmpty())
        myAppContainer.visible(AppCenterManager.getInstance().myAppList.isNotEmpty())
        if (appCenterAdapter.data.isEmpty()) tvAllApp.gone() else if (AppCenterManager.getInstance().myAppList.isNotEmpty()) {
            tvAllApp.visible()
            tvAllApp.text = string(R.string.app_center_all_apps)
        } else {
            tvAllApp.visible()
            tvAllApp.text = string(R.string.app_center_all_apps)
        }
        tvAllApp.keepOriginTextSize(15f)
        sortLayout.visible(appCenterAdapter.hasEmptyView().not())
        appCenterAdapter.notifyDataSetChanged()
        myAppCenterAdapter.notifyDataSetChanged()
        edit.visible(AppCenterManager.getInstance().myAppList.isNotEmpty())
        viewMoreChange()
        // This runs after the empty-view check above, so it decides the sort button's final
        // visibility: shown only when at least two apps remain in the full list.
        sortLayout.visible(appCenterAdapter.data.size > 1)
        // Runs on every updateView, so the strip jumps back to its computed starting position each
        // time.
        updateMyAppsScroll()
        initDeveloperContainer()
    }

    /**
     * The target position is always a multiple of itemCount and always greater than 500. For
     * example, 3 apps give 500/3 = 166, then 167, then 167·3 = 501. 4 apps give 125, 126, 504.
     * With 0 or 1 app nothing scrolls. The call does nothing while myAppsLayoutManager is still
     * null.
     */
    private fun updateMyAppsScroll() {
        val itemCount = AppCenterManager.getInstance().myAppList.size
        if (itemCount <= 1) return
        val bigSize = 500
        val smallSize = bigSize / itemCount
        val maxIndex = smallSize + 1
        myAppsLayoutManager?.scrollToPositionWithOffset(maxIndex * itemCount, myAppCenterLeftOffset)
    }

    internal fun addApp(item: AppCenterEntity) {
        myAppIsExpand = true
        viewMoreChange()
        // The strip is switched to show all apps before the request. The lists themselves only
        // change when the server confirms.
        updateAppCenter(item)
    }

    private fun updateAppCenter(item: AppCenterEntity) {
        if (item.id == 42) {
            AnalysisHelper.logEvent("AppCenter_Mi_AddButton_Click")
        } else if (item.id == 46) {
            AnalysisHelper.logEvent("AppCenter_Bi_OpenButton_Click")
        }
        // The new id goes first, then the existing ones. For example, adding 7 when my apps are
        // [3, 5] sends "7,3,5", and on success the local list is prepended the same way.
        val list = mutableListOf<Int>()
        list.add(item.id)
        list.addAll(AppCenterManager.getInstance().myAppList.map { it.id })
        val ids = list.joinToString(",")
        ApiService.getApi().updateAppCenter(ids)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(
                success = {
                    AppCenterManager.getInstance().myAppList = listOf(item) + AppCenterManager.getInstance().myAppList
                    appCenterAdapter.setList(appCenterMap[sortType]!!.minus(AppCenterManager.getInstance().myAppList.toSet()))
                    updateView()
                },
                error = { },
                retryListener = { }))
    }

    /**
     * Set in initAppList. It stays null until bindView has run.
     */
    private var myAppsLayoutManager: FixScrollLinearManager? = null

    private val myAppPagerSnapHelper = LoopPagerSnapHelper(myAppCenterLeftOffset)

    private fun initAppList() {
        // the list sits inside a NestedScrollView, which does the scrolling
        appCenterRecycler.layoutManager = object : LinearLayoutManager(requireActivity()) {
            override fun canScrollVertically() = false
        }
        // The same current-sort-minus-my-apps rule as the other rebuilds. The !! needs
        // appCenterMap[sortType] to be filled, which holds once the request chain has finished.
        appCenterAdapter.setList(appCenterMap[sortType]!!.minus(AppCenterManager.getInstance().myAppList.toSet()))
        appCenterRecycler.adapter = appCenterAdapter
        myAppsRecycler.layoutManager = FixScrollLinearManager(requireActivity(), RecyclerView.HORIZONTAL, false).also {
            myAppsLayoutManager = it
        }
        myAppsRecycler.adapter = myAppCenterAdapter
        myAppPagerSnapHelper.attachToRecyclerView(myAppsRecycler)
        myAppsRecycler.addItemDecoration(object : RecyclerView.ItemDecoration() {})
        edit.visible(AppCenterManager.getInstance().myAppList.isNotEmpty())
        // The rect uses the same inset on the left and its negative on the right, matching the
        // offset the snap helper and the scroll use.
        scrollingPagerIndicator.attachToAppCenterRecyclerView(myAppsRecycler, Rect(myAppCenterLeftOffset, 0, -myAppCenterLeftOffset, 0), true)
    }

    internal fun goToRateAppCenterPage(appCenterId: Int) {
        // Does nothing when the fragment is no longer attached to an activity.
        activity?.also { activity ->
            val intent = Intent(activity, RateAppCenterActivity::class.java)
            intent.putExtra("RATE_APP_CENTER_OPEN_FROM", "OPEN_FROM_APP_CENTER_LIST")
            intent.putExtra("APP_CENTER_ITEM_ID", appCenterId)
            startActivity(intent)
        }
    }

    internal fun goToReviewListPage(appCenterId: Int) {
        activity?.also { activity ->
            val intent = Intent(activity, AppCenterReviewListActivity::class.java)
            intent.putExtra("APP_CENTER_ITEM_ID", appCenterId)
            startActivity(intent)
        }
    }

    private fun getIdentifyKey() {
        val get = SharedPreferenceUtil.get("key_identify_key_(user_id)", "")
        // The cookie store is cleared and a new key is requested only when nothing is stored under
        // this key. The result is not read here.
        if (get.isEmpty()) {
            CookieManager.getInstance().removeAllCookies {}
            ApiService.getApi().getIdentifyKey()
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(
                    success = { },
                    error = { },
                    retryListener = { }))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ChangeAppCenterEvent) {
        myAppCenterAdapter.notifyDataSetChanged()
        // Rebuilds the full list from the current sort so that it reflects whatever myAppList
        // holds now.
        val localCenterList = appCenterMap[sortType]!!
        appCenterAdapter.data.clear()
        appCenterAdapter.setList(localCenterList.minus(AppCenterManager.getInstance().myAppList.toSet()))
        appCenterAdapter.notifyDataSetChanged()
        edit.visible(AppCenterManager.getInstance().myAppList.isNotEmpty())
        updateView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateAppReviewListEvent(event: UpdateAppReviewListEvent) {
        // The score and count are updated in both lists because the full list excludes my apps, so
        // a given id can appear in only one of them.
        AppCenterManager.getInstance().myAppList.forEach { item ->
            if (item.id == event.appCenterItemId) {
                item.avgScore = event.avgScore
                item.reviewCnt = event.reviewCount
            }
        }
        myAppCenterAdapter.notifyDataSetChanged()
        appCenterAdapter.data.forEach { item ->
            if (item.id == event.appCenterItemId) {
                item.avgScore = event.avgScore
                item.reviewCnt = event.reviewCount
            }
        }
        appCenterAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(event: PaySuccessEvent) {
        // No data changes here. Both adapters just redraw with the current state.
        myAppCenterAdapter.notifyDataSetChanged()
        appCenterAdapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        // Pairs with the register call in bindView.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    private fun initDeveloperContainer() {
        val developContainer = findViewById<LinearLayout>(R.id.developContainer)
        // Uses the same per-user key pattern as the sort preference. Once the user closes the
        // container, the flag keeps it hidden on later updateView calls.
        val closeDeveloper = SharedPreferenceUtil.get(UserManager.getInstance().user?.userId.toString() + "_close_app_center_develop", false)
        if (!closeDeveloper) {
            // The listener is set again on every updateView while the container is open, replacing
            // the previous one.
            findViewById<ImageView>(R.id.close_developer).click {
                developContainer.visibility = View.GONE
                SharedPreferenceUtil.put(UserManager.getInstance().user?.userId.toString() + "_close_app_center_develop", true)
            }
            val please = "Please"
            val contactUs = "contact us"
            val content = string(R.string.be_a_developer)
            findViewById<TextView>(R.id.develop_tips).buildSpannableString {
                addText(please, true)
                addText(contactUs, true, { })
                addText(content, true)
            }
        } else {
            developContainer.gone()
        }
    }

    override fun onScrollTop() {
        // The scroll view is looked up through the host activity. With no activity this does
        // nothing.
        val nestedScrollView = (activity?.findViewById<NestedScrollView>(R.id.nest_scroll))
        nestedScrollView?.scrollTo(0, 0)
    }

    private fun trackClickEvent(appCenterId: Int) {
        // The click is only reported. Success and failure are both ignored, so tracking never
        // affects the UI.
        ApiService.getApi().trackAppCenterEvent(appCenterId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                this,
                success = { },
                error = { },
                retryListener = { }
            ))
    }
}

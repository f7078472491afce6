/*
 * Shows a paged, filterable list of timeline posts of type 35, loaded through
 * ApiService.getTimeLines and driven by SmartRefreshLayout pull-to-refresh and load-more. initView
 * wires the toolbar, the sort popup, the adapter's row callbacks and the refresh listeners, then
 * fires the first request and registers for EventBus events, which onDestroy unregisters. request
 * keeps the paging position in currentPage and the active filter in typeEntity, and decides
 * whether a response replaces or extends the list. Row actions lead to block, report, delete or
 * the moment detail screen, and the events that delete and block post are handled by this
 * activity's own subscribers, which prune the list.
 */
package com.ralrofen.module_center.experience

import com.alibaba.android.arouter.facade.annotation.Route
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CancelTimeLineBlogPicturePreviewDialogEvent
import com.ralrofen.common.event.UpdateExperienceEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.module_center.AppCenterFilterPopup
import com.ralrofen.module_center.R
import com.ralrofen.module_center.morestory.MoreExperienceAdapter
import com.ralrofen.moment.event.MomentStateEvent
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * My Experience 列表页面
 */
@Route(path = "/tabAppCenter/my_experience")
class MyExperienceActivity : BaseActivity() {
    /**
     * Created and handed to smartRefresh in initView, before any refresh listener can fire.
     */
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter

    private val ivSortArrow by bind<ImageView>(R.id.iv_sort_arrow)
    private val tvSort by bind<TextView>(R.id.tv_sort)
    private val tvSortTip by bind<TextView>(R.id.tv_sort_tips)
    private val ivAddMenu by bind<ImageView>(R.id.iv_add_menu)
    private val tvAdd by bind<TextView>(R.id.tv_add)
    internal val smartRefresh by bind<SmartRefreshLayout>(R.id.smartRefresh)
    internal val recyclerView by bind<RecyclerView>(R.id.dataList)
    internal val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val appBarLayout by bind<AppBarLayout>(R.id.appbar_layout)

    /**
     * Assigned in initView. request and every event handler read adapter.data, so none of them may
     * run before initView.
     */
    internal lateinit var adapter: MoreExperienceAdapter
    /**
     * The active sort or filter choice. Its key selects which extra query parameter request adds,
     * and myPost hides the add button and picks the empty view.
     */
    internal lateinit var typeEntity: FilterSortTypeEntity

    /**
     * The page that the next load-more asks for. It starts at 1, becomes 2 after a refresh that
     * returned rows, and grows by one after each non-empty append.
     */
    private var currentPage = 1
    private var searchKeyword: String? = ""
    /**
     * The `!!` throws while the activity is being constructed if no user is stored. userId is sent
     * as profId for the "My Post" filter.
     */
    private val userInfo = UserManager.getInstance().user!!
    internal val emptyDetailCommentString =
        string(com.ralrofen.common.R.string.no_comments_yet)
    /**
     * Twenty spaces, so the centre slot shows no visible text but still receives the click set in
     * initView.
     */
    private val emptyCenterTitle = String(CharArray(20) { ' ' })

    override fun getLayoutId(): Int {
        return R.layout.activity_my_experience
    }

    override fun initView() {
        toolbar.apply {
            left(com.ralrofen.common.R.drawable.icon_back).click {
                finish()
            }
            // Tapping the blank title jumps to the first row and re-expands the app bar.
            center(emptyCenterTitle).click {
                recyclerView.scrollToPosition(0)
                appBarLayout.setExpanded(true)
            }
        }
        typeEntity = MyExperienceFilter().defaultFilter()
        tvSort.text = typeEntity.key.toString()
        // The arrow turns to 180 degrees when the popup opens. The popup's dismiss callback turns
        // it to 360, which looks the same as the start.
        listOf(tvSort, tvSortTip, ivSortArrow).clicks {
            showFilter(tvSortTip)
            ivSortArrow.animate().rotation(180f)
        }
        listOf(ivAddMenu, tvAdd).clicks {
            jumpEditBusiness()
        }
        // The three leading lambdas are positional (block, report, delete), so their order must
        // match MoreExperienceAdapter's parameters. The trailing lambda opens the detail screen.
        adapter = MoreExperienceAdapter({
            block(it)
        }, {
            report(it)
        }, {
            deleteDialog(it)
        }) { item, showKeyBoard ->
            go("/moment/momentDetail") {
                // The detail screen receives the comment-placeholder text and flags that turn off
                // reply, case and type-description display.
                withString("key_moment_id", item.timelineId)
                withBoolean("key_show_keyboard", showKeyBoard)
                withString(
                    "key_empty_comment_string",
                    emptyDetailCommentString
                )
                withBoolean("key_show_reply", false)
                withBoolean("key_force_case", false)
                withBoolean("key_show_type_desc", false)
            }
        }
        recyclerView.apply {
            layoutManager = LinearLayoutManager(this@MyExperienceActivity)
            adapter = this@MyExperienceActivity.adapter
        }
        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        smartRefresh.setOnRefreshListener {
            request(isRefresh = true)
        }
        smartRefresh.setOnLoadMoreListener {
            request(isRefresh = false)
        }
        // The first load goes out as a refresh, so it asks for page "1". The EventBus registration
        // that follows only affects events, not this response.
        request(isRefresh = true)
        EventBusHelper.register(this)
        AnalysisHelper.logEvent("experienceOfHavingMyCondition_appCenter_click_android")
    }

    private fun deleteDialog(item: TimeLineEntity) {
        CustomAlertDialog(
            this,
            content = if (item.timelineType == "18" || item.timelineType == "30") getString(com.ralrofen.moment.R.string.delete_moment_video_dialog_content)
            else getString(com.ralrofen.moment.R.string.delete_moment_dialog_content),
            leftText = getString(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = getString(com.ralrofen.common.R.string.label_YES),
            leftAction = {},
            rightAction = {
                delete(item)
            }).show()
    }

    private fun delete(item: TimeLineEntity) {
        ApiService.api.deleteTimeline(item.timelineId)
            .compose(RxUtil.ioMain())
            .compose(this.withLoading())
            .subscribe(HttpResultSubscriber(this, {
                // Action 1003 is also handled by onEvent in this activity, which removes rows with
                // the same timelineId. The preview event is keyed only by that id.
                EventBusHelper.post(
                    MomentStateEvent(
                        item,
                        1003
                    )
                )
                EventBusHelper.post(
                    CancelTimeLineBlogPicturePreviewDialogEvent(
                        item.timelineId
                    )
                )
                adapter.remove(item)
            }, {
                ToastUtils.textToast(it.message)
            }, {}))
    }

    private fun showFilter(view: View) {
        val data = MyExperienceFilter().filterData()
        // When the bool resource is false, the last entry keyed "Couples" is removed from the
        // popup's options.
        if (boolean__4(com.ralrofen.common.R.bool.need_experience_sort_couples).not()) {
            val remove =
                data.lastOrNull { it.key == "Couples" }
            (data as MutableCollection<FilterSortTypeEntity?>).remove(remove)
        }
        AppCenterFilterPopup(this,
            view,
            data,
            typeEntity,
            {
                // isChange is true only when a different key is picked. That clears the list and
                // resets paging. Re-picking the same key just refreshes page 1 over the current
                // rows.
                val isChange = it.key != typeEntity.key
                typeEntity = it
                tvSort.text = it.key
                MyExperienceFilter().saveFilter(it)
                request(isRefresh = true, isChange = isChange)
            },
            {
                ivSortArrow.animate().rotation(360f)
            }).show()
    }

    private fun setRefreshHeaderAndFooter(
        baseRefreshHeader: RefreshHeader,
        baseRefreshFooter: RefreshFooter
    ) {
        // An in-progress refresh is finished before the header is swapped.
        if (smartRefresh.isRefreshing) {
            smartRefresh.finishRefresh()
        }
        smartRefresh.setRefreshHeader(baseRefreshHeader)
        smartRefresh.setRefreshFooter(baseRefreshFooter)
    }

    /**
     * Paging example: a refresh sends page "1", and if rows come back, currentPage becomes 2. The
     * next load-more sends "2", and 20 rows returned make it 3. An empty reply leaves it at 3, so
     * the same page is asked for again.
     */
    internal fun request(isRefresh: Boolean = false, isChange: Boolean = false) {
        if (isChange) {
            // The list is cleared before the emptiness check below, so a filter change always
            // shows the loading view.
            adapter.data.clear()
            adapter.notifyDataSetChanged()
            currentPage = 1
        }
        if (typeEntity.myPost) {
            ivAddMenu.gone()
        } else {
            ivAddMenu.visible()
        }
        // The full-screen loader appears only when nothing is listed. Otherwise the refresh header
        // or footer shows progress.
        if (adapter.data.isEmpty()) {
            dataLoading.showLoading()
        }
        val map = hashMapOf<String, String>()
        map["page"] =
            if (isRefresh) "1" else "$currentPage"
        map["offset"] = "20"
        map["type"] = "35"
        // Keys not listed here add no parameter, so only page, offset and type are sent.
        when (typeEntity.key) {
            "Most Recent" -> {
                map["filter[time]"] = "1"
            }
            "Couples", "Men", "Women" -> {
                map["gender"] = typeEntity.value
            }
            "My Post" -> {
                map["profId"] = userInfo.userId
            }
            "Most Popular" -> {
                map["filter[likes]"] = "1"
            }
        }
        ApiService.api.getTimeLines(map)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                // Rows where either side has blocked the other are hidden. The page advance below
                // uses the unfiltered result, so a page whose rows are all filtered out still
                // moves paging forward.
                val showData = it.filter {
                    it.blocked != 1 && it.blockedMe != 1
                }
                // A refresh or filter change replaces the list. A load-more appends. Only a filter
                // change scrolls back to the top.
                if (isRefresh || isChange) {
                    adapter.setList(showData)
                    if (isChange) {
                        recyclerView.scrollToPosition(0)
                    }
                } else {
                    adapter.data.addAll(showData)
                }
                adapter.notifyDataSetChanged()
                dataLoading.showContentView()
                // An empty result turns off both pull-to-refresh and load-more. After that the
                // list reloads only through a filter change, the error retry or an event handler.
                if (adapter.data.isEmpty()) {
                    if (typeEntity.myPost) {
                        adapter.setEmptyView(createEmptyView())
                    } else {
                        adapter.setEmptyView(R.layout.layout_empty_story_view)
                    }
                    smartRefresh.setEnableRefresh(false)
                    smartRefresh.setEnableLoadMore(false)
                } else {
                    smartRefresh.setEnableRefresh(true)
                    smartRefresh.setEnableLoadMore(true)
                }
                // The page only advances when the server returned at least one row. After a refresh
                // or filter change, page 1 is loaded, so the next load-more asks for page 2.
                if (it.isNotEmpty()) {
                    if (isRefresh || isChange) {
                        currentPage = 2
                    } else {
                        currentPage++
                    }
                }
            }, {
                // The error view appears only when nothing is listed, and its retry resets paging
                // as a filter change does. With rows already shown, a failure leaves them in
                // place.
                if (adapter.data.isEmpty()) {
                    dataLoading.showErrorView {
                        request(isRefresh = true, isChange = true)
                    }
                }
            }, {
                // Both indicators are finished because this callback does not know whether a
                // refresh or a load-more started the request.
                smartRefresh.finishRefresh()
                smartRefresh.finishLoadMore()
            }))
    }

    private fun block(item: TimeLineEntity) {
        BlockUserDialog(this, {
            // The dialog's callback value is passed as the second argument of blockUser, beside
            // the post author's id.
            ApiService.api.blockUser(
                item.userId,
                it
            ).compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(
                    HttpResultSubscriber(this,
                        success = {
                            if (it.result) {
                                // The event goes out only when the server reports success.
                                // onUpdateUserStateEvent then drops every row by that user.
                                // removeUserInfo runs either way.
                                EventBusHelper.post(
                                    UpdateUserStateEvent(
                                        item.userId,
                                        isBlocked = 1
                                    )
                                )
                            }
                            UserManager.getInstance()
                                .removeUserInfo(item.userId)
                        }, onFailed = {
                            ToastUtils.textToast(it.message)
                        })
                )
        }, onReportClick = {
            report(item)
        }).show()
    }

    private fun report(item: TimeLineEntity) {
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // With nothing listed there is nothing to prune.
        if (adapter.data.isEmpty()) return
        if (event.isBlocked == 1) {
            // Every post by the blocked user is removed, not just the tapped one. If the list ends
            // up empty, dataLoading's empty view is shown instead of the adapter's.
            adapter.data.removeAll { it.userId == event.userId }
            adapter.notifyDataSetChanged()
            if (adapter.data.isEmpty()) {
                dataLoading.showEmptyView()
                smartRefresh.finishRefresh()
                smartRefresh.finishLoadMore()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MomentStateEvent) {
        // 1003 is the deletion action that delete posts, so a delete started here arrives back
        // here too.
        if (event.action == 1003) {
            adapter.data.removeAll {
                it.timelineId == event.timeLineEntity.timelineId
            }
            // 只剩下 userId 为 "-2" 的条目时清空列表
            val userEntity = adapter.data.firstOrNull { item -> item.userId != "-2" }
            if (userEntity == null) {
                adapter.data.clear()
            }
            adapter.notifyDataSetChanged()
            // A list emptied by deletion is reloaded from page 1 with a reset, as after a filter
            // change.
            if (adapter.data.isEmpty()) {
                request(isRefresh = true, isChange = true)
            }
        } else {
            // Any other action copies comments and like state onto the matching row. It stops at
            // the first timelineId match.
            for (item in adapter.data) {
                if (item.timelineId == event.timeLineEntity.timelineId) {
                    item.comments = event.timeLineEntity.comments
                    item.liked = event.timeLineEntity.liked
                    item.likers = event.timeLineEntity.likers
                    item.likedCnt = event.timeLineEntity.likedCnt
                    item.commentsCount = event.timeLineEntity.commentsCount
                    // Comments whose atCommentId is in the event's deleted list are removed after
                    // the copy.
                    if (event.deleteCommentIds.isNotEmpty()) {
                        event.deleteCommentIds.forEach {
                            item.comments.removeAll { comment ->
                                comment.atCommentId == it
                            }
                        }
                    }
                    // Action 1001 updates the row's data without redrawing it. Other actions
                    // redraw it. The adapter position adds the header count to the data index.
                    if (event.action != 1001) {
                        adapter.notifyItemChanged(
                            adapter.headerLayoutCount + adapter.data.indexOf(
                                item
                            )
                        )
                    }
                    break
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateExperienceEvent(event: UpdateExperienceEvent) {
        // An outside experience update reloads page 1 over the current rows without clearing them
        // first.
        request(true)
    }

    private fun jumpEditBusiness() {
        // Both this path and the empty view's link open the same story-sharing route, but only
        // this one logs the analytics event.
        AnalysisHelper.logEvent("experienceOfHavingMyCondition_appCenter_addOrEdit_click_android")
        go("/user/shareYourStory")
    }

    private fun postContent(content: String) {
        val user = UserManager.getInstance().user!!
        user.thingsRecommendToCommunity.content = content
        val map = mapOf(
            "categoryName" to "businessStory",
            "moreInfoData[content]" to content
        )
        ApiService.api.updateMoreInfo(map).compose(RxUtil.ioMain()).compose(this.withLoading())
            .subscribe(HttpResultSubscriber(this, {
                //查找自己的条目，存在则刷新列表
                val item =
                    adapter.data.firstOrNull { it.userId == UserManager.getInstance().user?.userId }
                if (item != null) {
                    request(isRefresh = true, isChange = true)
                }
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * Used as the empty view for the "My Post" filter. Its notice text links to the story-sharing
     * screen.
     */
    internal fun createEmptyView(): View {
        return UIHelper.inflate(
            this,
            R.layout.layout_empty_experience_view
        ).apply {
            findViewById<TextView>(R.id.tvNoticeContent).click {
                go("/user/shareYourStory")
            }
        }
    }

    private fun createInReviewView(): View {
        return UIHelper.inflate(
            this,
            R.layout.layout_empty_experience_view
        ).apply {
            findViewById<TextView>(R.id.tvNoticeTitle).setText(R.string.help_in_review_content)
            findViewById<View>(R.id.tvNoticeContent).gone()
        }
    }

    override fun onDestroy() {
        // Unregistering before super.onDestroy stops event handlers from touching the adapter
        // after the views are torn down.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    companion object {
        private const val CATEGORY_NAME = "businessStory"
    }
}

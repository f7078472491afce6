/*
 * Shows a paged, filterable list of joke timeline entries from the API and keeps it in step with
 * EventBus events from other screens. initView wires the views, adapter callbacks and refresh
 * listeners, then makes the first request and registers for events; onDestroy unregisters.
 * requestData builds each query from the shared currentPage and the saved filter, and the event
 * handlers patch adapter.data in place and reload page 1 when the list ends up empty. A successful
 * delete posts a MomentStateEvent with action 1003, which onEvent in this activity then uses to
 * lower myJokesCount and re-fetch the user's own first joke.
 */
package com.ralrofen.module_center.joke

import com.alibaba.android.arouter.facade.annotation.Route
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.EditProfileContentDialog
import com.ralrofen.common.event.BisexualJokesStateEvent
import com.ralrofen.common.event.UpdateJokesEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int_
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.AppCenterFilterPopup
import com.ralrofen.module_center.R
import com.ralrofen.moment.event.MomentStateEvent
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.shuyu.gsyvideoplayer.GSYVideoManager

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/tabAppCenter/friendly_jokes")
class FriendlyJokesActivity : BaseActivity() {
    private val add by bind<TextView>(R.id.tv_add)
    private val tvSort by bind<TextView>(R.id.tv_sort)
    private val tvSortTip by bind<TextView>(R.id.tv_sort_tips)
    private val fab by bind<ImageButton>(R.id.fab)
    private val appBarLayout by bind<AppBarLayout>(R.id.appbar_layout)
    private val smartRefresh by bind<SmartRefreshLayout>(R.id.smartRefresh)
    private val recyclerView by bind<RecyclerView>(R.id.dataList)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val ivSortArrow by bind<ImageView>(R.id.iv_sort_arrow)
    private lateinit var adapter: JokeListAdapter
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    /**
     * Holds the chosen sort/filter: defaultFilter() supplies both the sort label and the request
     * parameters, and showFilter replaces it through saveFilter.
     */
    private val friendlyJokesFilter = FriendlyJokesFilter()
    private val addMenu by bind<ImageView>(R.id.iv_add_menu)
    /**
     * Seeded from the user's friendlyJokeCnt, replaced by the profile reply in editMySelfJokes,
     * lowered on a 1003 delete event and written back to the user in getFirstJokes.
     */
    private var myJokesCount = 0
    /**
     * Last page loaded with rows; load-more asks for currentPage + 1, so after page 3 the next
     * request sends page 4.
     */
    private var currentPage = 1

    /**
     * The delegate keeps the user object read on first access and throws if no user is stored
     * then; because the first access is in initView, the screen needs a signed-in user.
     */
    private val userInfo by lazy {
        UserManager.getInstance().user!!
    }

    override fun getLayoutId(): Int = R.layout.activity_friendly_jokes

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        // Tapping the title returns to the top, expanding the app bar as well as scrolling the
        // list.
        toolbar.center(string(com.ralrofen.common.R.string.app_center_friendly_jokes)).click {
            appBarLayout.setExpanded(true)
            recyclerView.scrollToPosition(0)
        }

        myJokesCount = userInfo.friendlyJokeCnt
        listOf(add, addMenu).clicks {
            go("/tabAppCenter/edit_friendly_jokes")
        }

        tvSort.text = friendlyJokesFilter.defaultFilter().key

        // All three views open the same popup; the arrow turns to 180 degrees here and the popup's
        // dismiss callback in showFilter turns it on to 360.
        listOf(tvSort, tvSortTip, ivSortArrow).clicks {
            showFilter(tvSortTip)
            ivSortArrow.animate().rotation(180f)
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        // Callbacks in order: open details (with a show-keyboard flag), report, confirm delete,
        // block.
        adapter = JokeListAdapter({ timeLine, show ->
            goDetail(timeLine, show)
        }, {
            report(it)
        }, { deleteDialog(it) }, { block(it) })
        // The adapter shows this view whenever its data list is empty.
        adapter.setEmptyView(createEmptyView())
        recyclerView.adapter = adapter

        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        // Any running refresh is finished before the header and footer are swapped.
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        // Pull-down reloads page 1 and load-more fetches the next page; neither resets the filter.
        smartRefresh.setOnRefreshListener {
            requestData(false, true)
        }
        smartRefresh.setOnLoadMoreListener {
            requestData(false, false)
        }
        // The button hides itself here, and the scroll listener from autoVisPinButton shows it
        // again once the list moves off the top.
        fab.click {
            recyclerView.scrollToPosition(0)
            fab.visible(false)
            appBarLayout.setExpanded(true, true)
        }
        autoVisPinButton()

        // Registration comes after the adapter is assigned, so the subscriber methods, which all
        // read adapter, never meet an uninitialized lateinit.
        requestData(false, true)
        EventBusHelper.register(this)
    }

    override fun onPause() {
        super.onPause()
        // Video playback is paused and resumed with the activity.
        GSYVideoManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        GSYVideoManager.onResume(false)
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        // All players are released once event delivery has stopped.
        GSYVideoManager.releaseAllVideos()
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun jokeStateEvent(event: BisexualJokesStateEvent) {
        // The target row is found through the timelineId of the comment carried by the event.
        val data = adapter.data.firstOrNull { it.timelineId == (event.comment?.timelineId
            ?: "") }

        data?.let {
            // A new comment goes to the front of the list and a deleted one is removed by
            // commentId; commentsCount moves by one in either case.
            event.comment?.let {
                if (event.deleteComment) {
                    data.comments.removeAll { it.commentId == event.comment!!.commentId }
                    data.commentsCount--
                } else {
                    data.comments.add(0, event.comment!!)
                    data.commentsCount++
                }
            }
            // A liked value of -1 leaves the like state alone; 0 lowers likedCnt by one and 1
            // raises it, so 5 likes become 6 on a like.
            if (event.liked != -1) {
                data.liked = event.liked
                if (event.liked == 0) {
                    // 减一
                    data.likedCnt -= 1
                } else if (event.liked == 1) {
                    // 加一
                    data.likedCnt += 1

                }

            }
            // The index is looked up again and range-checked so that only the one row is rebound.
            val index = adapter.data.indexOfFirst {
                it.timelineId == data.timelineId
            }
            if (index > -1) {
                if (index < adapter.data.size) {
                    adapter.notifyItemChanged(index)
                }
            }
        }

    }

    /**
     * Any UpdateJokesEvent reloads the list from page 1.
     */
    @Suppress("UNUSED_PARAMETER")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateJokeEvent(event: UpdateJokesEvent) {
        // 刷新
        requestData(refresh = true)
    }

    private fun showAddDialog() {
        // Opens a text editor whose length limits come from integer resources; saving stores the
        // text on the cached user and sends it to the server.
        val editProfileContentDialog =
            EditProfileContentDialog(this,
                string(com.ralrofen.common.R.string.edit_profile_friendly_jokes),
                int_(com.ralrofen.common.R.integer.experience_condition_max_limit),
                int_(com.ralrofen.common.R.integer.experience_condition_min_limit),
                content = "",
                contentHint = string(com.ralrofen.common.R.string.edit_profile_friendly_jokes_hint),
                onSaveCallback = {
            userInfo.friendlyJoke = it
            editMySelfJokes(it)
        })
        editProfileContentDialog.show()
    }

    private fun editMySelfJokes(content: String) {
        // The profile update runs under the loading indicator; on success the stored user and joke
        // count are replaced, and autoRefresh fires the refresh listener, which reloads page 1.
        ApiService.api.updateProfile(mapOf("user[friendlyJoke]" to content))
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                UserManager.getInstance().user = it
                myJokesCount = it.friendlyJokeCnt
                smartRefresh.autoRefresh()
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    private fun autoVisPinButton() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView, dx: Int, dy: Int,
            ) {
                super.onScrolled(recyclerView, dx, dy)
                // An offset of 0 means the list is at the top, where the scroll-to-top button is
                // hidden.
                if (recyclerView.computeVerticalScrollOffset() <= 0) {
                    fab.visible(false)
                } else {
                    fab.visible(true)
                }
            }
        })
    }

    private fun createEmptyView(): View {
        // Reuses the joke empty layout with the icon and title hidden, leaving a message and a
        // button that opens the joke editor.
        val emptyView = UIHelper.inflate(this, R.layout.layout_joke_empty_view)
        emptyView.findViewById<View>(R.id.ivIcon).gone()
        emptyView.findViewById<View>(R.id.tvEmptyTitle).gone()
        val tvEmptyContent = emptyView.findViewById<TextView>(R.id.tvEmptyContent)
        tvEmptyContent.visible()
        tvEmptyContent.text = string(R.string.label_no_jokes)
        val add = emptyView.findViewById<Button>(R.id.btReload)
        add.text = "ADD A JOKE"
        add.click {
            go("/tabAppCenter/edit_friendly_jokes")
        }
        return emptyView
    }

    private fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        if (smartRefresh.isRefreshing) {
            smartRefresh.finishRefresh()
        }
        smartRefresh.setRefreshHeader(header)
        smartRefresh.setRefreshFooter(footer)
    }


    /**
     * isFilter takes precedence over refresh; a call with both false is a load-more request for
     * page currentPage + 1.
     */
    private fun requestData(
        isFilter: Boolean = false, refresh: Boolean = true,
    ) {
        val para = HashMap<String, String>()
        if (isFilter) {
            // Clearing the rows first means the full-screen loader below is shown during a filter
            // switch.
            adapter.data.clear()
            // 切换筛选，从第一页开始
            currentPage = 1
            para["page"] = "1"
        } else if (refresh) {
            // 刷新数据
            para["page"] = "1"
        } else {
            // 加载更多
            para["page"] = (currentPage + 1).toString()
        }

        para["type"] = "15"
        para["offset"] = "30"

        para["type"] = "15"
        // A gender filter is sent as the gender parameter; any other filter value is itself used
        // as the parameter name, set to the user's id for "profId" and to "1" otherwise.
        friendlyJokesFilter.defaultFilter().let {
            if (it.isFilter) {
                para["gender"] = it.value
            } else {
                if (it.value == "profId") {
                    para[it.value] = userInfo.userId
                } else {
                    para[it.value] = "1"
                }
            }
        }

        // The full-screen loader is shown only when no rows are on screen; otherwise the pull
        // indicators show progress.
        if (adapter.data.isEmpty()) {
            dataLoading.showLoading()
        }

        ApiService.api.getTimeLines(para).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                // addMenu visibility follows whether page 1 has rows; load-more replies leave it
                // alone.
                if (isFilter || refresh) {
                    // The visibility of addMenu is updated only on page-1 replies.
                    addMenu.visible(it.isNotEmpty())
                }
                if (it.isNotEmpty()) {
                    // An empty reply does not move currentPage, so an empty load-more asks for the
                    // same page again next time.
                    if (isFilter || refresh) currentPage = 1 else currentPage++
                }
                // A refresh replaces the rows, and new rows are always appended at the end.
                if (refresh) {
                    adapter.data.clear()
                    adapter.notifyDataSetChanged()
                }
                adapter.addData(adapter.data.size, it)
                // Both branches show the content view; with no rows this is the adapter's empty
                // view, and after a filter switch the list also jumps to the top.
                if (adapter.data.isEmpty()) {
                    dataLoading.showContentView()
                } else {
                    if (isFilter) recyclerView.scrollToPosition(0)
                    dataLoading.showContentView()
                }
            }, {
                // The error view with its retry action replaces the list only when there is
                // nothing to show; otherwise the existing rows stay.
                if (adapter.data.isEmpty()) {
                    dataLoading.showErrorView(onClick = { requestData(refresh = true) })
                } else {
                    dataLoading.showContentView()
                }
            }, {
                // The last callback stops both the refresh and the load-more indicators, whichever
                // one started the request.
                smartRefresh.finishRefresh()
                smartRefresh.finishLoadMore()
            }))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MomentStateEvent) {
        // Action 1003 is what delete() posts after a successful delete: the count drops, the
        // user's own first joke is fetched again and the row is removed. If every remaining row
        // has userId "-2", the list is cleared, and an empty list is reloaded from page 1.
        if (event.action == 1003) {
            // 我的笑话数减 1
            myJokesCount--
            // 请求数据第一条
            getFirstJokes()
            adapter.data.removeAll { it.timelineId == event.timeLineEntity.timelineId }
            val cover = adapter.data.firstOrNull { it.userId != "-2" }
            if (cover == null) {
                adapter.data.clear()
            }
            adapter.notifyDataSetChanged()
            if (adapter.data.isEmpty()) {
                requestData(refresh = true)
            }
            return
        }

        // For any other action, the like and comment state of the matching row is copied from the
        // event's entity, then comments whose atCommentId is among deleteCommentIds are dropped.
        for (entity in adapter.data) {
            if (entity.timelineId == event.timeLineEntity.timelineId) {
                entity.comments = event.timeLineEntity.comments
                entity.liked = event.timeLineEntity.liked
                entity.likers = event.timeLineEntity.likers
                entity.likedCnt = event.timeLineEntity.likedCnt
                entity.commentsCount = event.timeLineEntity.commentsCount
                if (event.deleteCommentIds.isNotEmpty()) {
                    event.deleteCommentIds.forEach { deleteCommentId ->
                        entity.comments.removeAll { it.atCommentId == deleteCommentId }
                    }
                }
                // For action 1001 only the like views of the bound row are updated in place,
                // without rebinding it; if that row's view is not found, the handler returns
                // without notifying the adapter.
                if (event.action == 1001) {
                    val headerCount = adapter.headerLayoutCount
                    val itemView = adapter.getViewByPosition(
                        headerCount + adapter.data.indexOf(entity), R.id.clOtherInfo
                    ) ?: return
                    val ivLike = itemView.findViewById<LikeAnimView>(R.id.iv_heart)
                    val tvLikeCount = itemView.findViewById<TextView>(R.id.tv_like_count)
                    if (ivLike != null && tvLikeCount != null) {
                        ivLike.isSelected = entity.liked == 1
                        // A like count below 1 hides the counter; otherwise formatter() supplies
                        // its text.
                        if (entity.likedCnt < 1) {
                            tvLikeCount.invisible()
                            break
                        }
                        tvLikeCount.text = entity.likedCnt.formatter()
                        tvLikeCount.visible()
                    }
                    break
                }
                // Adapter positions include header rows, so the header count is added to the data
                // index.
                adapter.notifyItemChanged(adapter.headerLayoutCount + adapter.data.indexOf(entity))
                break
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // A block removes the user's rows, then their comments in the remaining rows, lowering
        // commentsCount by the number removed: a row with 3 comments, 2 of them by that user,
        // drops to 1.
        if (adapter.data.isEmpty()) return
        // 被拉黑 如果列表存在这个人 就删除
        if (event.isBlocked == 1) {
            adapter.data.removeAll { it.userId == event.userId }
            adapter.notifyDataSetChanged()
            var hasUpdate = false
            // 删除动态之后，再删除动态中的评论
            adapter.data.forEachIndexed { _, timeLineEntity ->
                val removeCount = timeLineEntity.comments.count {
                    it.userId == event.userId
                }
                if (removeCount > 0) {
                    timeLineEntity.comments.removeAll {
                        it.userId == event.userId
                    }
                    timeLineEntity.commentsCount -= removeCount
                    hasUpdate = true
                }
            }
            if (hasUpdate) adapter.notifyDataSetChanged()

            // If removing the user's rows empties the list, it is reloaded from page 1.
            if (adapter.data.isEmpty()) {
                requestData(refresh = true)
            }
        }
    }


    private fun showFilter(view: View) {
        // Choosing the current filter does nothing; a new one is saved, the label is set from the
        // saved filter, and the list restarts at page 1.
        val filterPop = AppCenterFilterPopup(this,
            view,
            friendlyJokesFilter.filterData(),
            friendlyJokesFilter.defaultFilter(), {
                if (it.key != friendlyJokesFilter.defaultFilter().key) {
                    friendlyJokesFilter.saveFilter(it)
                    // 更换分类需要我手动变更name
                    tvSort.text = friendlyJokesFilter.defaultFilter().key
                    requestData(isFilter = true, refresh = true)
                }
            }, { ivSortArrow.animate().rotation(360f) })
        filterPop.show()
    }

    private fun goDetail(timeLineEntity: TimeLineEntity, showKey: Boolean) {
        // The entry is passed to the details route as a JSON string along with the keyboard flag.
        go("/tabAppCenter/jokes_details") {
            withString("jokes_info", JsonUtil.toJson(timeLineEntity))
            withBoolean("show_key_board", showKey)
        }
    }

    private fun deleteDialog(item: TimeLineEntity) {
        // After confirmation the loading indicator is shown, and delete() dismisses it in its
        // final callback.
        CustomAlertDialog(this, content = getString(R.string.delete_joke_dialog_content),
            leftText = getString(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = getString(com.ralrofen.common.R.string.label_YES),
            rightAction = {
                showLoading()
                delete(item)
            }).show()
    }

    private fun delete(timeLine: TimeLineEntity) {
        // On success a 1003 MomentStateEvent is posted to every subscriber, including onEvent
        // here, and the cached profile joke is cleared if it was the deleted text.
        ApiService.api.deleteTimeline(timeLine.timelineId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                EventBusHelper.post(MomentStateEvent(timeLine, 1003))
                checkAndDelMySelfJoke(timeLine)
            }, {
                ToastUtils.textToast(it.message)
            }, {
                dismissLoading()
            }))
    }

    /**
     * The profile joke is cleared on both the stored and the cached user when the deleted text
     * matches it or when no rows remain.
     */
    fun checkAndDelMySelfJoke(timeLine: TimeLineEntity) {
        val getTimelineDes = timeLine.timelineDes
        var updateBrief = false
        if (getTimelineDes == UserManager.getInstance().user?.friendlyJoke) {
            updateBrief = true
        }
        if (updateBrief || adapter.data.isEmpty()) {
            UserManager.getInstance().user?.friendlyJoke = ""
            userInfo.friendlyJoke = ""
        }
    }

    /**
     * 举报
     */
    private fun report(item: TimeLineEntity) {
        // Passes the author id, entry id and a non-video flag to the report screen.
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId)
            withString("type_report", "6")
            withString("moment_id", item.timelineId)
            withBoolean("is_video", false)
        }
    }

    /**
     * 屏蔽
     */
    private fun block(item: TimeLineEntity) {
        // The dialog supplies a value that is passed to blockUser; a true result broadcasts
        // UpdateUserStateEvent, which onUpdateUserStateEvent here uses to prune the list.
        BlockUserDialog(this, {
            ApiService.api.blockUser(item.userId, it)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    if (it.result) {
                        EventBusHelper.post(UpdateUserStateEvent(item.userId, isBlocked = 1))
                    }
                    // Any successful reply removes the stored info for the blocked user, even when
                    // result is false.
                    UserManager.getInstance().removeUserInfo(item.userId)
                }, {
                    ToastUtils.textToast(it.message)
                }))

        }, onReportClick = {
            report(item)
        }).show()
    }

    /**
     * Writes the lowered count back to the user, then fetches the first page of the user's own
     * entries and sets the profile joke to the first entry's text, or clears it if there is none,
     * before saving the user.
     */
    private fun getFirstJokes() {
        UserManager.getInstance().user?.friendlyJokeCnt = myJokesCount
        val para = HashMap<String, String>()
        para["page"] = "1"
        para["type"] = "15"
        para["profId"] = userInfo.userId.toString()
        para["offset"] = "10"
        para["filter[time]"] = "1"

        if (adapter.data.isEmpty()) {
            dataLoading.showLoading()
        }
        ApiService.api.getTimeLines(para).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(null, {
                if (it.isNotEmpty()) {
                    userInfo.friendlyJoke = it[0].timelineDes
                    UserManager.getInstance().user?.friendlyJoke = it[0].timelineDes
                } else {
                    userInfo.friendlyJoke = ""
                    UserManager.getInstance().user?.friendlyJoke = ""
                }
                UserManager.getInstance().saveUser()
            }))
    }

    override fun onBackPressed() {
        // If the video player is full screen, the back press only leaves full screen; otherwise
        // the activity closes.
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        }
        super.onBackPressed()
    }
}

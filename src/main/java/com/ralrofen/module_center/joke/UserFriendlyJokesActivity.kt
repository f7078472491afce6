/*
 * Shows a paged list of one profile's jokes, fetched as timeline entries, with pull-to-refresh,
 * load-more, and per-item detail, report, delete and block actions. initView reads the profile
 * extras, decides whether the list is the signed-in user's own, wires the adapter callbacks, loads
 * page 1 and registers for EventBus events. requestData fetches pages and tracks currentPage, then
 * updateFriendlyJokes publishes the first entry's text and myJokesCount. The event handlers patch
 * or remove entries in place and reload page 1 whenever the list empties. Registration in initView
 * is balanced by the unregister in onDestroy.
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
import com.ralrofen.common.event.UpdateFriendlyJokeEvent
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
import com.ralrofen.module_center.R
import com.ralrofen.moment.event.MomentStateEvent
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.shuyu.gsyvideoplayer.GSYVideoManager
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * ARouter opens this screen by path; initView reads the extras key_profile_id, key_title_name and
 * user_info from the intent.
 */
@Route(path = "/tabAppCenter/user_friendly_jokes")
class UserFriendlyJokesActivity : BaseActivity() {
    private val appBarLayout by bind<AppBarLayout>(R.id.appbar_layout)
    private val smartRefresh by bind<SmartRefreshLayout>(R.id.smartRefresh)
    private val recyclerView by bind<RecyclerView>(R.id.dataList)
    private val fab by bind<ImageButton>(R.id.fab)

    val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    val addMenu by bind<ImageView>(R.id.iv_add_menu)
    private val tvTitle by bind<TextView>(R.id.tv_title)

    lateinit var adapter: JokeListAdapter
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    /**
     * Page number sent on the next load-more. A non-empty refresh sets it to 2 and a non-empty
     * load-more adds 1, so an empty page leaves it unchanged and the same page is asked for again.
     */
    var currentPage = 1
    /**
     * True only when the signed-in user's id equals profileId. It controls the add menu and
     * whether updateFriendlyJokes writes into the stored user.
     */
    var isSelf = false
    private var profileId = 0
    private var name = ""
    /**
     * Starts from the stored user's friendlyJokeCnt, drops by one per delete event and is replaced
     * after a profile update; it is the count posted with UpdateFriendlyJokeEvent.
     */
    private var myJokesCount = 0
    /**
     * Passed unchanged to the report screen; initView overwrites it with the user_info extra, or
     * "" when that extra is absent.
     */
    var reportUserInfo = " "
    /**
     * The non-null assertion throws if no user is stored when this is first read, which happens in
     * initView.
     */
    private val userInfo by lazy { UserManager.getInstance().user!! }
    override fun getLayoutId(): Int {
        return R.layout.activity_user_friendly_jokes
    }

    override fun initView() {
        profileId = intent.getIntExtra("key_profile_id", 0)
        name = intent.getStringExtra("key_title_name").toString()
        reportUserInfo = intent.getStringExtra("user_info") ?: ""
        // toInt expects userId to be a decimal integer string and throws otherwise; with no
        // signed-in user the result is false.
        isSelf = UserManager.getInstance().user?.userId?.let {
            profileId == it.toInt()
        } ?: false
        addMenu.visible(isSelf)
        val toolbarView = toolbar
        toolbarView.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        // The own list puts a fixed title in the toolbar center. Another profile's list formats
        // the name uppercased into tvTitle, e.g. "ab" becomes "AB".
        if (isSelf) {
            tvTitle.gone()
            toolbarView.center(string(com.ralrofen.common.R.string.app_center_friendly_jokes))
        } else {
            tvTitle.visible()
            tvTitle.text = getString(R.string.user_friendly_jokes, name.uppercase())
        }
        myJokesCount = userInfo.friendlyJokeCnt
        listOf<View>(addMenu).clicks {
            go("/tabAppCenter/edit_friendly_jokes")
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Adapter callbacks in order: open detail, report, confirm delete, block.
        adapter = JokeListAdapter(this::goDetail, {
            report(it)
        }, {
            deleteDialog(it)
        }, {
            block(it)
        })
        adapter.setEmptyView(createEmptyView())
        recyclerView.adapter = adapter
        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        // Header and footer are installed before the listeners; setRefreshHeaderAndFooter first
        // ends any refresh already running.
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        smartRefresh.setOnRefreshListener {
            requestData(true)
        }
        smartRefresh.setOnLoadMoreListener {
            requestData(false)
        }
        // Jumps back to the top and expands the app bar; the scroll listener shows the button
        // again once the offset is above 0.
        fab.click {
            recyclerView.scrollToPosition(0)
            fab.visible(false)
            appBarLayout.setExpanded(true, true)
        }
        autoVisPinButton()
        // Loads page 1 at once. The loading view appears because the adapter is still empty.
        requestData(true)
        EventBusHelper.register(this)
    }

    /**
     * The confirm action stores the text on the local user object first, then sends it to the
     * server through editMySelfJokes.
     */
    private fun showAddDialog() {
        val title = string(com.ralrofen.common.R.string.edit_profile_friendly_jokes)
        val hint = string(com.ralrofen.common.R.string.edit_profile_friendly_jokes_hint)
        val maxLimit = int_(com.ralrofen.common.R.integer.experience_condition_max_limit)
        val minLimit = int_(com.ralrofen.common.R.integer.experience_condition_min_limit)
        val editDialog = EditProfileContentDialog(
            this,
            title,
            maxLimit,
            minLimit,
            "",
            hint,
            0,
            17,
            {
                userInfo.friendlyJoke = it
                editMySelfJokes(it)
            },
            null,
            false,
            true
        )
        editDialog.show()
    }

    /**
     * Runs on every scroll: at offset 0 (the list top) the button hides, at any positive offset it
     * shows.
     */
    private fun autoVisPinButton() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (recyclerView.computeVerticalScrollOffset() > 0) {
                    fab.visible(true)
                } else {
                    fab.visible(false)
                }
            }

        })
    }

    /**
     * Hides the icon and title, shows the no-jokes text, and routes the button to the same edit
     * screen as the add menu.
     */
    private fun createEmptyView(): View {
        return UIHelper.inflate(this, R.layout.layout_joke_empty_view).apply {
            findViewById<View>(R.id.ivIcon).gone()
            findViewById<View>(R.id.tvEmptyTitle).gone()
            val contentTv = findViewById<TextView>(R.id.tvEmptyContent)
            contentTv.visible()
            contentTv.text = string(R.string.label_no_jokes)
            val reBtn = findViewById<Button>(R.id.btReload).apply {
                text = "ADD A JOKE"
            }
            reBtn.click {
                go("/tabAppCenter/edit_friendly_jokes")
            }
        }
    }


    private fun setRefreshHeaderAndFooter(
        header: RefreshHeader,
        footer: RefreshFooter,
    ) {
        // Any refresh in progress is finished before the header and footer are replaced.
        if (smartRefresh.isRefreshing)
            smartRefresh.finishRefresh()
        smartRefresh.setRefreshHeader(header)
        smartRefresh.setRefreshFooter(footer)
    }

    /**
     * Sends the single form field user[friendlyJoke]. On success the returned user replaces the
     * stored one and its count becomes myJokesCount. autoRefresh then fires the refresh listener,
     * which calls requestData(true).
     */
    private fun editMySelfJokes(friendlyJoke: String) {
        val map = mutableMapOf<String, String>()
        map["user[friendlyJoke]"] = friendlyJoke
        ApiService.api.updateProfile(map).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(this, success = {
                UserManager.getInstance().user = it
                myJokesCount = it.friendlyJokeCnt
                EventBusHelper.post(UpdateFriendlyJokeEvent(it.friendlyJoke, myJokesCount))
                smartRefresh.autoRefresh()
            }, error = {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * Example: a refresh returning items sets currentPage to 2; the next load-more sends page=2
     * and, if non-empty, moves currentPage to 3. The loading view is used only when the list is
     * empty; otherwise the refresh header or footer shows progress.
     */
    fun requestData(isRefresh: Boolean = true) {
        val map = hashMapOf<String, String>()
        if (isRefresh) {
            map["page"] = "1"
        } else {
            map["page"] = currentPage.toString()//分页加载
        }
        map["type"] = "15"
        map["profId"] = profileId.toString()
        map["offset"] = "30"
        map["filter[time]"] = "1"
        if (adapter.data.isEmpty()) {
            dataLoading.showLoading()
        }
        ApiService.api.getTimeLines(map)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                this,
                success = {
                    if (it.isNotEmpty()) {
                        if (isRefresh) {
                            currentPage = 2
                        } else {
                            currentPage++
                        }
                    }
                    if (isRefresh) {
                        // The clear happens only after a successful reply, so old entries stay
                        // visible during a refresh and remain after a failed one.
                        adapter.data.clear()
                    }
                    adapter.addData(adapter.data.size, it)
                    if (adapter.data.isEmpty()) {
                        addMenu.gone()
                        dataLoading.showContentView()
                    } else {
                        addMenu.visible(isSelf)
                        dataLoading.showContentView()
                    }
                    updateFriendlyJokes()
                },
                error = {
                    if (adapter.data.isEmpty()) {
                        // With nothing shown, an error view offers a retry that runs a full
                        // refresh. With entries already shown, they are kept.
                        dataLoading.showErrorView {
                            requestData(true)
                        }
                    } else {
                        dataLoading.showContentView()
                    }
                },
                finally = {
                    smartRefresh.finishRefresh()
                    smartRefresh.finishLoadMore()
                }
            ))
    }

    /**
     * Action 1003 is treated as removal of the entry; delete posts exactly that action. Any other
     * action copies state from the event entity onto the matching entry.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MomentStateEvent) {
        when (event.action) {
            1003 -> {
                // Decremented for every 1003 event, whether or not the entry is in this list.
                myJokesCount--
                adapter.data.removeAll {
                    it.timelineId == event.timeLineEntity.timelineId
                }
                // only placeholder items left: drop them as well
                adapter.data.find {
                    // find returns null both for an empty list and for one holding only "-2"
                    // entries, so either case reaches clear.
                    it.userId != "-2"
                } ?: adapter.data.clear()
                adapter.notifyDataSetChanged()
                if (adapter.data.isEmpty()) {
                    // Once the list is empty, page 1 is reloaded to fill it again or show the
                    // empty view.
                    requestData(true)
                }
            }
            else -> {
                val find = adapter.data.find {
                    it.timelineId == event.timeLineEntity.timelineId
                }
                find?.run {
                    comments = event.timeLineEntity.comments
                    liked = event.timeLineEntity.liked
                    likers = event.timeLineEntity.likers
                    likedCnt = event.timeLineEntity.likedCnt
                    commentsCount = event.timeLineEntity.commentsCount
                    //事件传递要删除的品论
                    if (event.deleteCommentIds.isNotEmpty()) {
                        // Each id in deleteCommentIds removes every comment whose atCommentId
                        // equals it.
                        event.deleteCommentIds.forEach {
                            this.comments.removeAll { com ->
                                com.atCommentId == it
                            }
                        }
                    }
                    when (event.action) {
                        // For 1001 only the heart and like-count views of the bound row are
                        // updated instead of rebinding the item; the position adds the header
                        // count to the data index.
                        1001 -> {
                            val position = adapter.headerLayoutCount + this.let {
                                adapter.data.indexOf(this)
                            }
                            val holder = adapter.getViewByPosition(
                                position,
                                R.id.clOtherInfo
                            )
                            holder?.let {
                                var iv = it.findViewById<LikeAnimView>(R.id.iv_heart)
                                var tvLikeCount = it.findViewById<TextView>(R.id.tv_like_count)
                                if (iv == null || tvLikeCount == null)
                                    // This return leaves onEvent entirely, so the
                                    // updateFriendlyJokes call at its end is skipped in that case.
                                    return
                                iv.isSelected = event.timeLineEntity.liked == 1
                                // A count below 1 hides the label; otherwise the formatted count
                                // is shown.
                                if (event.timeLineEntity.likedCnt < 1) {
                                    tvLikeCount.invisible()
                                } else {
                                    tvLikeCount.text = event.timeLineEntity.likedCnt.formatter()
                                    tvLikeCount.visible()
                                }
                            }
                        }
                        else -> {
                            adapter.notifyItemChanged(adapter.headerLayoutCount + this.let {
                                adapter.data.indexOf(this)
                            })
                        }
                    }
                }
            }
        }
        // Runs after every handled action, republishing the first entry's text and the current
        // count.
        updateFriendlyJokes()
    }

    /**
     * Runs only for block events and only when the list has entries. For a blocked user, their
     * entries are removed first. Then their comments are stripped from the remaining entries, with
     * commentsCount reduced by the number removed, e.g. 5 with 2 of theirs becomes 3.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(stateEvent: UpdateUserStateEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        if (stateEvent.isBlocked == 1) {
            adapter.data.removeAll { timeLineEntity -> timeLineEntity.userId == stateEvent.userId }
            adapter.notifyDataSetChanged()
            var hasChange = false
            adapter.data.forEach { timeLineEntity ->
                val removeIf =
                    timeLineEntity.comments.count { commentEntity ->
                        commentEntity.userId == stateEvent.userId
                    }
                if (removeIf > 0) {
                    timeLineEntity.comments.removeAll { commentEntity ->
                        commentEntity.userId == stateEvent.userId
                    }
                    timeLineEntity.commentsCount -= removeIf
                    hasChange = true
                }
            }
            if (hasChange) {
                adapter.notifyDataSetChanged()
            }
            // Reloads page 1 if blocking removed every entry.
            if (adapter.data.isEmpty()) {
                requestData(true)
            }
        }
    }

    /**
     * The detail screen gets the whole entry serialized as JSON, plus whether to open the
     * keyboard.
     */
    private fun goDetail(timeLineEntity: TimeLineEntity, showKey: Boolean) {
        go("/tabAppCenter/jokes_details") {
            withString("jokes_info", JsonUtil.toJson(timeLineEntity))
            withBoolean("show_key_board", showKey)
        }
    }

    /**
     * Only the right button acts: it shows the loading indicator and starts the delete request.
     */
    private fun deleteDialog(item: TimeLineEntity) {
        val dialog =
            CustomAlertDialog(
                this@UserFriendlyJokesActivity,
                content = getString(R.string.delete_joke_dialog_content),
                leftText = getString(com.ralrofen.libs.R.string.label_CANCEL),
                rightText = getString(com.ralrofen.common.R.string.label_YES),
                rightAction = {
                    showLoading()
                    delete(item)
                }
            )
        dialog.show()
    }

    /**
     * On success, the 1003 event posted from the main thread is delivered to this activity's own
     * onEvent before the next statement. That handler has already removed the entry when
     * checkAndDelMySelfJoke runs. finally dismisses the loading indicator on success and on error.
     */
    private fun delete(timeLine: TimeLineEntity) {
        ApiService.api.deleteTimeline(timeLine.timelineId)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    this@UserFriendlyJokesActivity,
                    success = {
                        EventBusHelper.post(
                            MomentStateEvent(
                                timeLine,
                                1003
                            )
                        )
                        checkAndDelMySelfJoke(timeLine)
                    },
                    error = {
                        ToastUtils.textToast(it.message)
                    },
                    finally = {
                        dismissLoading()
                    }
                )
            )
    }

    /**
     * Clears the stored joke text when the deleted entry's text equals it, or when the list is now
     * empty. The lazily captured userInfo is cleared too.
     */
    fun checkAndDelMySelfJoke(timeLine: TimeLineEntity) {
        if (timeLine.timelineDes == UserManager.getInstance().user?.friendlyJoke || adapter.data.isEmpty()) {
            UserManager.getInstance().user?.friendlyJoke = ""
            userInfo.friendlyJoke = ""
        }
    }

    /**
     * The value the dialog passes to onConfirm becomes the second argument of blockUser. A true
     * result posts a block event, which removes the user's content here and closes this screen if
     * they own it. removeUserInfo runs whatever the result.
     */
    private fun block(item: TimeLineEntity) {
        BlockUserDialog(
            context = this,
            onConfirm = {
                ApiService.api.blockUser(item.userId, it)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(
                        this,
                        success = { data ->
                            if (data.result) {
                                EventBusHelper.post(
                                    UpdateUserStateEvent(
                                        item.userId,
                                        isBlocked = 1
                                    )
                                )
                            }
                            UserManager.getInstance().removeUserInfo(item.userId)
                        },
                        error = {
                            ToastUtils.textToast(it.message)
                        }
                    ))
            },
            onReportClick = {
                report(item)
            }
        ).show()
    }

    /**
     * Opens the report screen with the author's id, the entry id and reportUserInfo; this activity
     * is passed to go as well.
     */
    private fun report(item: TimeLineEntity) {
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId)
            withString("type_report", "6")
            withString("moment_id", item.timelineId)
            withBoolean("is_video", false)
            withBoolean("is_show_chats", true)
            withString("user_info", reportUserInfo)
        }
    }

    /**
     * Video playback follows the activity lifecycle: paused here and resumed in onResume.
     */
    override fun onPause() {
        super.onPause()
        GSYVideoManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        GSYVideoManager.onResume(false)
    }

    /**
     * Unregisters before the base teardown so no subscriber runs on a destroyed activity, then
     * releases every video player.
     */
    override fun onDestroy() {
        EventBusHelper.unregister(this)
        GSYVideoManager.releaseAllVideos()
        super.onDestroy()
    }

    /**
     * Reacts only when the event's user id equals profileId as a string, and only to isBlocked 1,
     * which closes the screen; other values are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun stateEvent(event: UpdateUserStateEvent) {
        if (event.userId != profileId.toString()) {
            return
        }
        when (event.isBlocked) {
            1 -> {
                finish()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun jokeStateEvent(event: BisexualJokesStateEvent) {
        // The lookup key is the comment's timelineId, or an empty string when there is no comment.
        // The handler continues only if some entry's timelineId equals that key.
        val timeLineEntity = adapter.data.find {
            it.timelineId == (event.comment?.timelineId ?: "")
        } ?: return
        if (event.comment != null) {
            if (event.deleteComment) {
                // Removes by commentId and subtracts 1 from commentsCount even if nothing matched.
                // Adding a comment inserts it first and adds 1.
                timeLineEntity.comments.removeIf { its -> its.commentId == event.comment!!.commentId }
                //更新主题的评论数
                timeLineEntity.commentsCount -= 1
            } else {
                timeLineEntity.comments.add(0, event.comment!!)
                //更新主题的评论数
                timeLineEntity.commentsCount += 1
            }
        }
        //更新点赞数
        if (event.liked != -1) {
            // liked -1 means no change. 0 subtracts one like and 1 adds one, e.g. likedCnt 4 with
            // liked 1 becomes 5.
            timeLineEntity.liked = event.liked
            when (event.liked) {
                0 -> {
                    timeLineEntity.likedCnt -= 1
                }
                1 -> {
                    timeLineEntity.likedCnt += 1
                }
                else -> {
                    //nothing
                }
            }
        }
        val index = adapter.data.indexOfFirst {
            it.timelineId == timeLineEntity.timelineId
        }
        // The index is checked against the data range before notifying.
        if (!(index <= -1 || index >= adapter.data.size))
            adapter.notifyItemChanged(index)
    }

    /**
     * The first entry's text, or "" for an empty list, becomes the description. Only the own list
     * writes it and the count into the stored user and saves it; the event is posted in every
     * case.
     */
    fun updateFriendlyJokes() {
        val description = adapter.data.run {
            if (isNotEmpty()) {
                get(0).timelineDes
            } else {
                ""
            }
        }
        if (isSelf) {
            UserManager.getInstance().user?.friendlyJoke = description
            UserManager.getInstance().user?.friendlyJokeCnt = myJokesCount
            UserManager.getInstance().saveUser()
        }
        EventBusHelper.post(
            UpdateFriendlyJokeEvent(
                description, myJokesCount
            )
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateJokeEvent(event: UpdateJokesEvent) {
        // Any joke update event reloads the list from page 1.
        requestData(true)
    }

    override fun onBackPressed() {
        // The video player gets the back press first, to leave full screen; only when it does not
        // take it does the activity handle back normally.
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        }
        super.onBackPressed()
    }

}

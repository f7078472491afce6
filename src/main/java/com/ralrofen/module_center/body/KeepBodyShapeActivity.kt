/*
 * Shows a paged, pull-to-refresh list of stories in the "bodyShapeStory" category, with a sort
 * filter, a search dialog, block and report actions, and shortcuts to the edit page. initView
 * wires the views and adapter and then makes the first request. request fetches pages of 20, drops
 * blocked entries, then replaces or appends rows and advances currentPage. EventBus subscribers
 * patch the loaded rows when a user is blocked, votes or comments change, the user's own story is
 * edited, or a photo index moves. Registration happens in initView and is undone in onDestroy,
 * which also releases GSYVideoManager. GSYVideoManager is paused and resumed with the activity.
 */
package com.ralrofen.module_center.body

import com.alibaba.android.arouter.facade.annotation.Route
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.event.MoreInfoStateEvent
import com.ralrofen.common.event.PhotosNumberEvent
import com.ralrofen.common.event.UpdateMoreInfoStoryEvent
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
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.AppCenterFilterPopup
import com.ralrofen.module_center.R
import com.ralrofen.module_center.SearchDialogFragment
import com.ralrofen.module_center.morestory.MoreInfoListAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.shuyu.gsyvideoplayer.GSYVideoManager

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/tabAppCenter/keep_body_shape")
class KeepBodyShapeActivity : BaseActivity() {
    private val appBarLayout by bind<AppBarLayout>(R.id.appbar_layout)

    private val tvSort by bind<TextView>(R.id.tv_sort)
    private val ivSort by bind<ImageView>(R.id.iv_sort_arrow)
    private val tvAdd by bind<TextView>(R.id.tv_add)
    private val tvTitle by bind<TextView>(R.id.tv_title)
    private val smartRefresh by bind<SmartRefreshLayout>(R.id.srl_content)
    private val recyclerView by bind<RecyclerView>(R.id.rv_list)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val fab by bind<ImageButton>(R.id.fab)
    private val ivAddBodyShape by bind<ImageView>(R.id.iv_add_body_shape)
    private var rightIcon: View? = null
    private lateinit var adapter: MoreInfoListAdapter
    /**
     * Current sort/filter choice. Its key labels tvSort, its value is sent to the API, and myPost
     * switches the list to the signed-in user's own posts.
     */
    private lateinit var typeEntity: FilterSortTypeEntity
    private var searchKeyword = ""
    /**
     * Next page for load-more. It starts at 1, becomes 2 after a non-empty refresh, and then grows
     * by one for each non-empty load-more.
     */
    private var currentPage = 1

    companion object {
        /**
         * Sent to the API, adapter, search dialog and detail route, and compared against incoming
         * event categories so that events for other categories are ignored.
         */
        private const val CATEGORY_NAME = "bodyShapeStory"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_keep_body_shape_list
    }

    override fun initView() {
        // Subscribers below run on the main thread until onDestroy unregisters them.
        EventBusHelper.register(this)
        toolbar
            .left(com.ralrofen.common.R.drawable.icon_back)
            .click { finish() }

        tvTitle.click {
            appBarLayout.setExpanded(true)
            recyclerView.scrollToPosition(0)
        }

        initRightIcon()
        typeEntity = KeepBodyShapeFilter().defaultFilter()
        tvSort.text = string(com.ralrofen.common.R.string.sort_by_gender, typeEntity.key)

        // Opening the popup turns the arrow 180 degrees; the popup's dismiss callback in
        // showFilter turns it on to 360.
        listOf(tvSort, ivSort).clicks {
            showFilter(ivSort)
            ivSort.animate().rotation(180f)
        }
        listOf(tvAdd, ivAddBodyShape).clicks {
            go("/tabAppCenter/edit_body_shape")
        }

        fab.click {
            recyclerView.scrollToPosition(0)
            fab.visible(false)
            appBarLayout.setExpanded(true, true)
        }
        // Block and report callbacks from each row route into block() and report() below.
        adapter = MoreInfoListAdapter(true, true, {
            block(it)
        }, {
            report(it)
        }, CATEGORY_NAME).apply {
            // The detail page receives the tapped entry serialized to JSON, plus the category, so
            // it needs no fetch to start.
            setOnItemClickListener { _, _, position ->
                go("/tabAppCenter/more_info_detail") {
                    withString("more_info_entity", JsonUtil.toJson(this@apply.data[position]))
                    withString("category_name", CATEGORY_NAME)
                }
            }
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        setRefreshHeaderAndFooter()
        // Pull-down always reloads page 1, while load-more fetches currentPage.
        smartRefresh.setOnRefreshListener {
            request(true)
        }
        smartRefresh.setOnLoadMoreListener {
            request(false)
        }
        request(true)
        autoVisAddButton()
    }

    private fun initRightIcon() {
        rightIcon =
            LayoutInflater.from(this@KeepBodyShapeActivity)
                .inflate(R.layout.tool_bar_search, null)
        // The dialog receives typeEntity as it is at tap time, so it searches within the sort
        // chosen then.
        toolbar.right(rightIcon!!).click {
            SearchDialogFragment(this, CATEGORY_NAME, typeEntity).show(supportFragmentManager, "search")
        }
    }

    private fun autoVisAddButton() {
        recyclerView.addOnScrollListener(object :RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            // The fab shows whenever the list is scrolled away from its top, i.e. offset above 0,
            // and hides at offset 0.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // 是否划到顶部 否则显示返回按钮
                if (recyclerView.computeVerticalScrollOffset() <= 0) {
                    fab.visible(false)
                } else {
                    fab.visible(true)
                }
            }
        })
    }

    /**
     * On success with result true, this posts UpdateUserStateEvent, which onUpdateUserStateEvent
     * here also receives and uses to drop that user's rows. The cached user info is removed on any
     * success response, even when result is false.
     */
    private fun block(item: MoreInfoStoryEntity) {
        BlockUserDialog(this, onConfirm = { reason ->
            ApiService.api.blockUser(item.userId, reason)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber<BooleanEntity>(this, { result ->
                    if (result.result) {
                        EventBusHelper.post(UpdateUserStateEvent(item.userId, isBlocked = 1))
                    }
                    // Drop the cached profile of the blocked user
                    UserManager.getInstance().removeUserInfo(item.userId)
                }, {
                    ToastUtils.textToast(it.message)
                }))
        }, onReportClick = {
            report(item)
        }).show()
    }

    private fun report(item: MoreInfoStoryEntity) {
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId)
        }
    }

    /**
     * The popup's callback compares keys: a new key clears the list and resets paging through
     * request(true, true), while re-picking the same key just refreshes. Each pick is saved
     * through KeepBodyShapeFilter.
     */
    private fun showFilter(view: View) {
        val filterData = KeepBodyShapeFilter().filterData()
        AppCenterFilterPopup(
            this,
            view,
            filterData,
            typeEntity, { type ->
                val isChange = type.key != typeEntity.key
                typeEntity = type
                tvSort.text = string(com.ralrofen.common.R.string.sort_by_gender, type.key)
                KeepBodyShapeFilter().saveFilter(type)
                request(true, isChange)
            }) {
            ivSort.animate().rotation(360f)
        }.show()
    }

    private fun setRefreshHeaderAndFooter() {
        val header = BaseListRefreshHeader(this)
        val footer = BaseListRefreshFooter(this)
        // Any refresh in progress is finished before the header and footer are replaced.
        if (smartRefresh.isRefreshing) smartRefresh.finishRefresh()
        smartRefresh.setRefreshHeader(header)
        smartRefresh.setRefreshFooter(footer)
    }

    private fun request(isRefresh: Boolean = false, isChange: Boolean = false) {
        // On a changed filter, old rows are cleared before the fetch, so the loading view appears
        // instead of stale rows.
        if (isChange) {
            adapter.data.clear()
            adapter.notifyDataSetChanged()
            currentPage = 1
        }
        // Loading is shown only over an empty list; a pull-to-refresh over existing rows keeps
        // them on screen.
        if (adapter.data.isEmpty()) dataLoading.showLoading()

        // In myPost mode the add icon hides during a refresh; the success callback decides whether
        // it comes back.
        if (typeEntity.myPost && isRefresh) ivAddBodyShape.gone()

        ApiService.api.getMoreInfoList(
            CATEGORY_NAME,
            searchKeyword,
            if (typeEntity.myPost) typeEntity.value.replace("myPost", "") else typeEntity.value,
            20,
            if (isRefresh) 1 else currentPage,
            if (typeEntity.myPost) UserManager.getInstance().user?.userId else null
        )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<List<MoreInfoStoryEntity>>(this,
                {
                    // Entries are dropped if their author is blocked by the user or has blocked
                    // the user.
                    val list = it.filter { i -> i.blocked != 1 && i.blockedMe != 1 }
                    // A refresh or filter change replaces the rows, while load-more appends to
                    // them.
                    if (isRefresh || isChange) {
                        adapter.setList(list)
                        if (isChange) recyclerView.scrollToPosition(0)
                    } else {
                        adapter.data.addAll(list)
                    }
                    adapter.notifyDataSetChanged()
                    dataLoading.showContentView()
                    // An empty result disables both refresh and load-more. Only a later request
                    // that returns rows, for example after a filter change or an event, turns them
                    // back on. In myPost mode the empty view links to the edit page.
                    if (adapter.data.isEmpty()) {
                        if (typeEntity.myPost) {
                            adapter.setEmptyView(createEmptyView())
                            ivAddBodyShape.gone()
                        } else {
                            adapter.setEmptyView(R.layout.layout_empty_story_view)
                            ivAddBodyShape.visible()
                        }
                        smartRefresh.setEnableRefresh(false)
                        smartRefresh.setEnableLoadMore(false)
                    } else {
                        ivAddBodyShape.visible()
                        smartRefresh.setEnableRefresh(true)
                        smartRefresh.setEnableLoadMore(true)
                    }
                    // Paging advances whenever the server returned entries, even if all were
                    // filtered out locally. A refresh that loads page 1 sets the next page to 2; a
                    // load-more of page 2 sets it to 3. An empty server page leaves it as is.
                    if (it.isNotEmpty()) {
                        if (isRefresh || isChange) {
                            currentPage = 2
                        } else {
                            currentPage++
                        }
                    }
                },
                {
                    // On failure with rows already shown, the list stays and no error view
                    // appears. With no rows, the error view's retry clears and reloads from page
                    // 1.
                    if (adapter.data.isEmpty()) dataLoading.showErrorView(onClick = {
                        request(true, true)
                    })
                },
                {
                    // The third callback stops both refresh and load-more indicators, so neither
                    // spinner is left running.
                    smartRefresh.finishRefresh()
                    smartRefresh.finishLoadMore()
                }))

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // A block removes every row by that user; if that leaves nothing, the empty view shows and
        // the indicators stop.
        if (adapter.data.isEmpty()) return
        if (event.isBlocked == 1) {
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
    fun onUpdateMoreInfoEvent(event: MoreInfoStateEvent) {
        if (adapter.data.isEmpty()) return
        // Matching is by userId, not by entry, so each row by that user takes the event's vote and
        // comment fields.
        if (event.categoryName == CATEGORY_NAME) {
            for (item in adapter.data) {
                if (item.userId == event.moreInfoStoryEntity.userId) {
                    item.isVoted = event.moreInfoStoryEntity.isVoted
                    item.voteCnt = event.moreInfoStoryEntity.voteCnt
                    item.comments = event.moreInfoStoryEntity.comments
                    item.totalCommentNum = event.moreInfoStoryEntity.totalCommentNum
                }
            }
            adapter.notifyDataSetChanged()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateSelfInfoEvent(event: UpdateMoreInfoStoryEvent) {
        // In the full list, only the signed-in user's first row is patched, using the profile's
        // story fields. A field keeps its old value when the profile's is null. In myPost mode the
        // list is reloaded from page 1 instead.
        if (event.type == CATEGORY_NAME) {
            if (!typeEntity.myPost) {
                val findIndex =
                    adapter.data.find { it.userId == UserManager.getInstance().user?.userId }
                findIndex?.let {
                    it.content = UserManager.getInstance().user?.bodyShapeStory?.content ?: it.content
                    it.attachments = UserManager.getInstance().user?.bodyShapeStory?.attachments ?: it.attachments
                    it.videoAttachments =
                        UserManager.getInstance().user?.bodyShapeStory?.videoAttachments ?: it.videoAttachments
                    // indexOfFirst finds the same row that find returned, so only that row is
                    // redrawn.
                    adapter.notifyItemChanged(adapter.data.indexOfFirst {
                        it.userId == UserManager.getInstance().user?.userId
                    })
                }
            } else {
                request(true, true)
            }
        }

    }

    override fun onBackPressed() {

        // If a video is full screen, back only leaves full screen and the activity stays open.
        if (GSYVideoManager.backFromWindowFull(this)) {
            return;
        }

        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        GSYVideoManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        GSYVideoManager.onResume(false)
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        // Unregistering comes first, so no event handler touches the adapter while videos are
        // released.
        GSYVideoManager.releaseAllVideos()
        super.onDestroy()
    }

    /**
     * Builds the empty view for myPost mode; its tv_black text opens the edit page.
     */
    private fun createEmptyView():View{
        val emptyView = UIHelper.inflate(this, R.layout.layout_center_body_empty)
        // The id belongs to the moment module's R class, which the layout inflated here must
        // contain.
        val tvBlack = emptyView.findViewById<TextView>(com.ralrofen.moment.R.id.tv_black)
        tvBlack.click {
            go("/tabAppCenter/edit_body_shape")
        }
        return emptyView
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PhotosNumberEvent) {
        adapter.data.forEach {
            if (it.userId == event.userId) {
                it.scrollIndex = event.photoIndex
            }
        }
        adapter.notifyDataSetChanged()
    }
}

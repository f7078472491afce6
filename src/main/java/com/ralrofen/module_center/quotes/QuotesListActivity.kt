/*
 * Shows a paged list of quote entries in one category, fetched from ApiService 20 at a time and
 * sorted by a filter picked from a popup. initView wires the toolbar, the sort and add controls,
 * the adapter and the refresh and load-more listeners, then fires the first request and registers
 * with EventBus. onDestroy unregisters. request is the only fetch path: a refresh or a filter
 * change replaces the adapter data, a load-more appends to it, and currentPage tracks the next
 * page. Three EventBus handlers patch the shared adapter data in place when a user is blocked,
 * votes or comments change, or the signed-in user's text is edited.
 */
package com.ralrofen.module_center.quotes

import com.alibaba.android.arouter.facade.annotation.Route
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.event.MoreInfoStateEvent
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
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.AppCenterFilterPopup
import com.ralrofen.module_center.R
import com.ralrofen.module_center.morestory.MoreInfoListAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * ARouter registers the screen under this path, so other screens open it with go() and no class
 * reference.
 */
@Route(path = "/tabAppCenter/quotes_list")
class QuotesListActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_quotes_list
    }

    private val tvSort by bind<TextView>(R.id.tv_sort)
    private val tvSortTip by bind<TextView>(R.id.tv_sort_tips)
    private val tvAdd by bind<TextView>(R.id.tv_add)
    private val tvEmptyAdd by bind<TextView>(R.id.tvEmptyAdd)
    private val ivAddShape by bind<ImageView>(R.id.iv_add_quotes)
    private val fab by bind<ImageButton>(R.id.fab)
    private val appBarLayout by bind<AppBarLayout>(R.id.appbar_layout)
    private val ivSortArrow by bind<ImageView>(R.id.iv_sort_arrow)

    /**
     * Holds the current sort choice. key is the label shown in tvSort, and value is the sort
     * parameter sent to the server. The value "time" also adds the signed-in user's id to the
     * request and hides ivAddShape.
     */
    private lateinit var typeEntity: FilterSortTypeEntity
    private var searchKeyword = ""
    private val smartRefresh by bind<SmartRefreshLayout>(R.id.srl_content)
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    private val recyclerView by bind<RecyclerView>(R.id.rv_list)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)

    private var isShowPhotos = false

    /**
     * Holds the page number the next load-more asks for. A refresh always sends page 1 whatever
     * this holds, and a filter change resets it to 1.
     */
    private var currentPage = 1

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(string(com.ralrofen.common.R.string.app_center_quotes_title).uppercase()).click {
            appBarLayout.setExpanded(true)
            recyclerView.scrollToPosition(0)
        }

        // typeEntity is lateinit, so it must be set here before request at the end of initView or
        // showFilter reads it.
        typeEntity = QuotesFilter().defaultFilter()
        tvSort.text = typeEntity.key.toString()
        // Opening the popup turns the arrow to 180 degrees. The popup's dismiss callback turns it
        // to 360, which looks the same as the starting position.
        listOf(tvSort, tvSortTip, ivSortArrow).clicks {
            showFilter(tvSortTip)
            ivSortArrow.animate().rotation(180f)
        }
        listOf(tvAdd, ivAddShape, tvEmptyAdd).clicks {
            go("/tabAppCenter/quotes_edit")

        }

        // The third and fourth arguments send each row's block and report actions to block and
        // report in this activity.
        adapter =
            MoreInfoListAdapter(
                false, false,
                { block(it) },
                { report(it) },
                CATEGORY_NAME, false
            )
        // The tapped entity goes to the detail screen as a JSON string, so that screen works on a
        // serialized snapshot, not on the adapter's object.
        adapter.setOnItemClickListener { _, _, i ->
            go("/tabAppCenter/more_info_detail") {
                withString("more_info_entity", JsonUtil.toJson(adapter.data[i]))
                withString("category_name", CATEGORY_NAME)
                withBoolean("key_show_photos", isShowPhotos)
            }
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        // Any refresh in progress is finished before the header and footer are replaced.
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        // A pull-to-refresh fetches page 1 without clearing the list first, so the old rows stay
        // visible until the response replaces them.
        smartRefresh.setOnRefreshListener {
            request(true, false)
        }
        smartRefresh.setOnLoadMoreListener {
            request(false, false)
        }

        fab.click {
            recyclerView.scrollToPosition(0)
            fab.visible(false)
            appBarLayout.setExpanded(true, true)
        }
        // On the first load the list is empty, so request shows the full-screen loading view
        // instead of relying on the refresh header.
        request(true, false)
        autoVisAddButton()
        EventBusHelper.register(this)

    }

    private fun autoVisAddButton() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // An offset of 0 means the list is scrolled to the top, so the back-to-top button
                // is hidden there and shown at any other position.
                if (recyclerView.computeVerticalScrollOffset() <= 0) {//到顶
                    fab.visible(false)
                } else {
                    fab.visible(true)
                }
            }
        })
    }

    /**
     * On success with result true, the posted UpdateUserStateEvent also reaches this activity's
     * onUpdateUserStateEvent, which removes that user's rows. removeUserInfo runs on every
     * successful response, whether result is true or false. A failure only shows a toast.
     */
    private fun block(item: MoreInfoStoryEntity) {
        BlockUserDialog(this, {
            ApiService.api.blockUser(item.userId, it)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    if (it.result) {
                        EventBusHelper.post(
                            UpdateUserStateEvent(
                                item.userId,
                                isBlocked = 1
                            )
                        )
                    }
                    UserManager.getInstance().removeUserInfo(item.userId)
                }, {
                    ToastUtils.textToast(it.message)
                }))
        }, onReportClick = { report(item) }).show()
    }

    private fun report(item: MoreInfoStoryEntity) {
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId)
        }
    }

    private fun showFilter(view: View) {
        val list = QuotesFilter().filterData()
        AppCenterFilterPopup(this, view, list, typeEntity, {
            // isChange is true only when a different key is picked. Picking the same filter again
            // still refreshes, but it neither clears the list first nor scrolls to the top.
            val isChange = it.key != typeEntity.key
            typeEntity = it
            tvSort.text = it.key
            QuotesFilter().saveFilter(it)
            request(
                true,
                isChange
            )
        },
            { ivSortArrow.animate().rotation(360f) }).show()
    }

    private fun setRefreshHeaderAndFooter(
        refreshHeader: RefreshHeader,
        refreshFooter: RefreshFooter
    ) {
        if (smartRefresh.isRefreshing) {
            smartRefresh.finishRefresh()
        }
        smartRefresh.setRefreshHeader(refreshHeader)
        smartRefresh.setRefreshFooter(refreshFooter)
    }

    private fun request(isRefresh: Boolean = false, isChange: Boolean = false) {
        // A filter change empties the list at once, so rows from the old sort never show while the
        // new order loads.
        if (isChange) {
            adapter.data.clear()
            adapter.notifyDataSetChanged()
            currentPage = 1
        }
        if (adapter.data.isEmpty()) {
            dataLoading.showLoading()
        }
        ivAddShape.visible(typeEntity.value != "time")
        // The arguments are category, keyword, sort value, page size 20, the page (1 on refresh)
        // and a user id that is sent only for "time". That case needs a signed-in user, because
        // the !! throws when getUser returns none.
        ApiService.api.getMoreInfoList(
            CATEGORY_NAME,
            searchKeyword,
            typeEntity.value,
            20,
            if (isRefresh) 1 else currentPage,
            if (typeEntity.value == "time") UserManager.getInstance().user!!.userId else ""
        )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                // Each fetched text is wrapped in double quotes once, on arrival. Text that comes
                // in through updateMoreInfoStoryEvent is wrapped the same way.
                it.forEach { entity ->
                    entity.content = "\"${entity.content}\""
                }
                // Rows that are blocked or that blocked the viewer are dropped after fetching. For
                // example, 20 returned with 3 blocked shows 17 rows, yet the page still advances
                // because the raw result was not empty.
                val list = it.filterNot { iterator ->
                    iterator.blocked == 1 || iterator.blockedMe == 1
                }
                // A refresh or a filter change replaces the whole list, and a load-more appends to
                // it.
                if (isRefresh || isChange) {
                    adapter.setList(list)
                    if (isChange) {
                        recyclerView.scrollToPosition(0)
                    }
                } else {
                    adapter.data.addAll(list)
                }
                adapter.notifyDataSetChanged()
                if (adapter.data.isNotEmpty() == true) {
                    dataLoading.showContentView()
                } else {
                    dataLoading.showEmptyView()
                }
                ivAddShape.visible(typeEntity.value != "time")
                // Paging advances whenever the server returned items, even if all were filtered
                // out. After a refresh, the next load-more asks for page 2. An empty page leaves
                // currentPage unchanged, so the next load-more requests that same page again.
                if (it.isNotEmpty()) {
                    if (isRefresh || isChange) {
                        currentPage = 2;
                    } else {
                        currentPage++;
                    }
                }
            }, {
                // The error view appears only when there is nothing to show. Its retry clears the
                // list and resets to page 1. With rows already present, a failure just ends the
                // indicators.
                if (adapter.data.isEmpty()) {
                    dataLoading.showErrorView {
                        request(true, true)
                    }
                }
            }, {
                // This same path serves both pull-to-refresh and load-more, so both indicators are
                // ended.
                smartRefresh.finishRefresh()
                smartRefresh.finishLoadMore()
            }))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (adapter.data.isEmpty() == true) {
            return
        }
        if (event.isBlocked == 1) {
            // Every row by the blocked user is removed, whether the event came from block here or
            // from another screen.
            adapter.data.removeAll { it.userId == event.userId }
            adapter.notifyDataSetChanged()
            // When the removal empties the list, the empty view replaces it and any pending
            // refresh or load-more indicator is stopped.
            if (adapter.data.isEmpty()) {
                dataLoading.showEmptyView()
                smartRefresh.finishRefresh()
                smartRefresh.finishLoadMore()
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateMoreInfoEvent(event: MoreInfoStateEvent) {
        if (adapter.data.isEmpty() == true) {
            return
        }
        if (event.categoryName == CATEGORY_NAME) {
            adapter.data.forEach {
                // Rows are matched by userId, not by entry, so every row by that user receives the
                // same vote and comment values.
                if (it.userId == event.moreInfoStoryEntity.userId) {
                    it.isVoted = event.moreInfoStoryEntity.isVoted
                    it.voteCnt = event.moreInfoStoryEntity.voteCnt
                    it.comments = event.moreInfoStoryEntity.comments
                    it.totalCommentNum = event.moreInfoStoryEntity.totalCommentNum
                }
            }
            adapter.notifyDataSetChanged()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateMoreInfoStoryEvent(event: UpdateMoreInfoStoryEvent) {
        if (event.type != CATEGORY_NAME) {
            return
        }
        // With an empty list, the "time" sort reloads from page 1 and the other sorts ignore the
        // event. The loop below then finds no rows, so only that reload fills the list.
        if (adapter.data.isEmpty()) {
            if (typeEntity.value != "time") {
                return
            }
            request(true, false)
        }
        adapter.data.forEach {
            // The new text is wrapped in quotes the same way request wraps fetched text, so edited
            // rows look like fetched ones.
            if (it.userId == UserManager.getInstance().getUser()?.userId) {
                it.content = "\"${event.content}\""
                it.smallerContent = event.smallerContent
            }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * This is assigned in initView before EventBus registration, so the handlers never read it
     * uninitialized.
     */
    lateinit var adapter: MoreInfoListAdapter

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    companion object {
        /**
         * The same value serves as the API category, is passed to the adapter and the detail
         * screen, and is the key the event handlers match against.
         */
        private const val CATEGORY_NAME = "favoriteQuotes"
    }
}

/*
 * Shows the user's saved posts from one category as a paged list with pull-to-refresh, and keeps
 * that list in step with changes made on other screens. initView registers for EventBus events,
 * sets the refresh header and footer to call requestApi, and builds the adapter whose callbacks
 * block, report, subscribe or unsubscribe. requestApi fetches pages of 20 with the "subscribe"
 * filter and drops blocked posts. It then replaces or appends the rows and switches the loading
 * view between content, empty and error states. The three @Subscribe handlers change the adapter's
 * data in place, and onDestroy undoes the registration.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.event.MoreInfoStateEvent
import com.ralrofen.common.event.SubscribedStatusEvent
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
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.BookMarkAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/user/bookmark")
class BookmarkListActivity : BaseActivity() {

    private val refreshLayout by bind<SmartRefreshLayout>(R.id.refresh_layout)
    val loadingView by bind<DataLoadingView>(R.id.loading_view)
    private val rvList by bind<RecyclerView>(R.id.rv_list)
    private val tvSaveNow by bind<TextView>(R.id.tv_save_now)
    /**
     * Assigned only in initRvList. onResume, requestApi and the event handlers all read its data,
     * so any of them running before initRvList throws UninitializedPropertyAccessException.
     */
    lateinit var bookMarkAdapter: BookMarkAdapter

    /**
     * The page that load-more asks for next. A refresh always asks for page 1 whatever this holds.
     */
    var currentPage = 1

    companion object {
        /**
         * Used as the category for the list request, the adapter and the detail screen. It also
         * filters incoming events, so events for other categories are ignored.
         */
        private const val CATEGORY_NAME = "thingsRecommendToCommunity"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_bookmark_list
    }

    override fun initView() {
        // The @Subscribe handlers below only receive events after this call. The matching
        // unregister is in onDestroy.
        EventBusHelper.register(this)
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center(string(R.string.label_saved_posts))

        tvSaveNow.click {
            go("/tabAppCenter/recommend_community")
        }

        initRefreshLayout()
        initRvList()
        requestApi(true)
    }

    override fun onResume() {
        super.onResume()
        // Only an empty list is fetched again from page 1, for example after everything was
        // unsubscribed or blocked. A non-empty list keeps its rows and its page position.
        if (bookMarkAdapter.data.isEmpty()) {
            requestApi(true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    private fun initRefreshLayout() {
        if (refreshLayout.isRefreshing) {
            refreshLayout.finishRefresh()
        }
        refreshLayout.setRefreshHeader(BaseListRefreshHeader(this))
        refreshLayout.setRefreshFooter(BaseListRefreshFooter(this))
        refreshLayout.setOnRefreshListener {
            requestApi(true)
        }
        refreshLayout.setOnLoadMoreListener {
            requestApi(false)
        }
    }

    private fun initRvList() {
        // The lambdas are passed in the order block, report, subscribe, unsubscribe. Only the last
        // one receives the row position, which it needs to remove the row.
        bookMarkAdapter = BookMarkAdapter(CATEGORY_NAME, { item ->
            block(item)
        }, { item ->
            report(item)
        }, { item ->
            subscribeRequest(item)
        }, { position, item ->
            unSubscribeRequest(position, item)
        })
        // The tapped entity is sent to the detail screen as a JSON string, together with the
        // category name.
        bookMarkAdapter.setOnItemClickListener { adapter, view, position ->
            go("/tabAppCenter/more_info_detail") {
                withString(
                    "more_info_entity",
                    JsonUtil.toJson(bookMarkAdapter.data[position])
                )
                withString(
                    "category_name",
                    CATEGORY_NAME
                )
            }
        }

        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = bookMarkAdapter
    }

    fun requestApi(isRefresh: Boolean) {
        // The full-screen spinner only appears when nothing is listed. With rows already shown,
        // the refresh header or footer is the only progress indicator.
        if (bookMarkAdapter.data.isEmpty()) {
            loadingView.showLoading()
        }
        // A refresh asks for page 1 and load-more asks for currentPage, 20 items per page.
        ApiService.getApi().getMoreInfoList(
            CATEGORY_NAME, null, null, 20,
            if (isRefresh) 1 else currentPage, null, "subscribe"
        )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                // Hide posts of users that are blocked in either direction
                val list = it.filter { item -> item.blocked != 1 && item.blockedMe != 1 }
                if (isRefresh) {
                    bookMarkAdapter.setList(list)
                } else {
                    // Load-more appends to the existing data and redraws the whole list, while a
                    // refresh replaces it through setList.
                    bookMarkAdapter.data.addAll(list)
                    bookMarkAdapter.notifyDataSetChanged()
                }
                // This is checked after filtering. So a refresh whose items were all from blocked
                // users shows the empty view, even though the server returned rows.
                if (bookMarkAdapter.data.isNotEmpty()) {
                    loadingView.showContentView()
                } else {
                    loadingView.showEmptyView()
                }
                // The page advances whenever the server returned items, even if all were
                // filtered out. After a refresh the next page is 2; after each load-more it goes
                // up by one.
                if (it.isNotEmpty()) {
                    if (isRefresh) {
                        currentPage = 2
                    } else {
                        currentPage++
                    }
                }
            }, {
                // A failure only replaces the screen with the error view when nothing is listed.
                // Its retry reloads from page 1, and existing rows stay untouched on a failed
                // load-more.
                if (bookMarkAdapter.data.isEmpty()) {
                    loadingView.showErrorView {
                        requestApi(true)
                    }
                }
            }, {
                // Both indicators are stopped together, so whichever of refresh or load-more
                // started this request ends.
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }))
    }

    private fun subscribeRequest(item: MoreInfoStoryEntity) {
        // The flag is changed before the request is sent. The callbacks are empty, so nothing here
        // changes it back if the request fails.
        item.isSubscribed = 1
        ApiService.getApi().moreInfoSubscribe(item.categoryId.toString(), item.userId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(null, {}, {}))
    }

    private fun unSubscribeRequest(position: Int, item: MoreInfoStoryEntity) {
        item.isSubscribed = 0
        // The row disappears at once, before the server replies. The empty view is shown here
        // because removal does not go through requestApi.
        bookMarkAdapter.removeAt(position)
        if (bookMarkAdapter.data.isEmpty()) {
            loadingView.showEmptyView()
        }
        ApiService.getApi().moreInfoUnSubscribe(item.categoryId.toString(), item.userId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(null, {}, {}))
    }

    private fun block(item: MoreInfoStoryEntity) {
        BlockUserDialog(this, { content ->
            ApiService.getApi().blockUser(item.userId, content)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    // The event is posted only when the server reports success. This activity
                    // receives the event itself in onUpdateUserStateEvent, which drops that user's
                    // posts. The cache removal below runs whatever the result is.
                    if (it.result) {
                        EventBusHelper.post(
                            UpdateUserStateEvent(
                                item.userId,
                                isBlocked = 1
                            )
                        )
                    }
                    UserManager.getInstance().removeUserInfo(item.userId) // Remove the cached user info
                }, {
                    ToastUtils.textToast(it.message)
                }))
        }) {
            // The dialog's trailing lambda sends the user to the report screen for the same
            // author.
            report(item)
        }.show()
    }

    private fun report(item: MoreInfoStoryEntity) {
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Nothing to update while the list is empty
        if (bookMarkAdapter.data.isEmpty()) {
            return
        }
        if (event.isBlocked == 1) {
            // Removes every post by the blocked user, not just one. If three saved posts share
            // that userId, all three go.
            bookMarkAdapter.data.removeAll { it.userId == event.userId }
            bookMarkAdapter.notifyDataSetChanged()
            if (bookMarkAdapter.data.isEmpty()) {
                loadingView.showEmptyView()
                // Finishing both indicators stops a refresh or load-more that may still be
                // showing, because the list is now empty.
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateMoreInfoEvent(event: MoreInfoStateEvent) {
        // Nothing to update while the list is empty
        if (bookMarkAdapter.data.isEmpty()) {
            return
        }

        if (event.categoryName == CATEGORY_NAME) {
            bookMarkAdapter.data.forEach {
                // Matches on userId and categoryId, so only that one post gets these counts.
                if (it.userId == event.moreInfoStoryEntity.userId && it.categoryId == event.moreInfoStoryEntity.categoryId) {
                    it.isVoted = event.moreInfoStoryEntity.isVoted
                    it.voteCnt = event.moreInfoStoryEntity.voteCnt
                    it.comments = event.moreInfoStoryEntity.comments
                    it.totalCommentNum = event.moreInfoStoryEntity.totalCommentNum
                }
            }
            bookMarkAdapter.notifyDataSetChanged()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSubscribedStatusEvent(event: SubscribedStatusEvent) {
        // Nothing to update while the list is empty
        if (bookMarkAdapter.data.isEmpty()) {
            return
        }

        if (event.categoryName == CATEGORY_NAME) {
            bookMarkAdapter.data.forEach {
                if (it.userId == event.moreInfoStoryEntity.userId && it.categoryId == event.moreInfoStoryEntity.categoryId) {
                    // Only a status of 0, unsubscribed, removes the post. Any other status leaves
                    // it in place and falls through to the full redraw below.
                    if (event.moreInfoStoryEntity.isSubscribed == 0) {
                        bookMarkAdapter.remove(it)
                        // Returning right after the removal stops the forEach, so only the first
                        // matching post is removed. It also skips the notifyDataSetChanged at the
                        // end.
                        return
                    }
                }
            }
            bookMarkAdapter.notifyDataSetChanged()
        }
    }
}

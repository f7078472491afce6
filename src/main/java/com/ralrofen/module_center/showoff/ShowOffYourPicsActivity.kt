/*
 * Shows a paged, sortable list of picture posts that supports pull-to-refresh, load-more, voting,
 * blocking and reporting. initView wires the views and builds the adapter with positional
 * callbacks, then calls request(true) and registers for EventBus. request turns the current sort
 * and page into a query map, calls getShowOffPicsList, and passes the result to
 * RequestSuccessHandler. Likes are applied to the rows at once and rolled back if the call fails,
 * while downvotes change the rows only after the server succeeds. The @Subscribe handlers update
 * rows to match changes made on other screens, and onDestroy unregisters the activity from
 * EventBus.
 */
package com.ralrofen.module_center.showoff

import com.alibaba.android.arouter.facade.annotation.Route
import android.text.TextUtils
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
import com.ralrofen.common.data.entity.ShowOffPicsEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.event.CancelLikeUserPhotoEvent
import com.ralrofen.common.event.LikeUserPhotoEvent
import com.ralrofen.common.event.ShowOffYourStatusChangeEvent
import com.ralrofen.common.event.ShowOffYourStatusForProfileChangeEvent
import com.ralrofen.common.event.UpdateUserStateEvent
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
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.AppCenterFilterPopup
import com.ralrofen.module_center.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/tabAppCenter/showOffYourPics")
class ShowOffYourPicsActivity : BaseActivity() {
    private val tvTitle: TextView by bind(R.id.title)
    private val tvSort: TextView by bind(R.id.tv_sort)
    private val tvAdd: TextView by bind(R.id.tv_add)
    private val tvSortTip: TextView by bind(R.id.tv_sort_tips)
    private val addMenu: ImageView by bind(R.id.iv_add_menu)
    private val appBarLayout: AppBarLayout by bind(R.id.appbar_layout)
    private val back: ImageView by bind(R.id.back)
    private val fab: ImageButton by bind(R.id.fab)

    private val smartRefresh: SmartRefreshLayout by bind(R.id.smartRefresh)
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    /**
     * Page number sent on load-more. A refresh always sends "1" instead, and a sort change resets
     * this to 1.
     */
    internal var currentPage: Int = 1


    val recyclerView: RecyclerView by bind(R.id.dataList)
    lateinit var adapter: ShowOffYourPicsAdapter


    internal val dataLoading: DataLoadingView by bind(R.id.dataLoading)

    override fun getLayoutId(): Int = R.layout.activity_show_off_your_pics

    override fun initView() {

        back.click {
            finish()

        }

        // sort must be assigned before request(true) runs below, because request reads sort.value
        // and sort.myPost, and reading the lateinit before assignment would throw.
        sort = filter.defaultFilter()
        tvSort.text = "${sort.key}"

        // Both the sort label and the tip open the same popup, and the popup is always anchored at
        // the tip view.
        listOf<View>(tvSort, tvSortTip).clicks {
            showFilter(tvSortTip)
        }

        listOf<View>(tvAdd, addMenu).clicks {
            go("/tabAppCenter/showOffYourPicsAdd")
        }

        // Tapping the title scrolls the list to its top and expands the app bar with animation.
        tvTitle.click {
            recyclerView.scrollToPosition(0)
            appBarLayout.setExpanded(true, true)
        }

        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        // Installs the custom header and footer before the refresh and load-more listeners are
        // attached.
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)

        // A pull-to-refresh asks for page 1, while a load-more (below) passes no flags, so it
        // sends currentPage.
        smartRefresh.setOnRefreshListener {
            request(true)
        }
        smartRefresh.setOnLoadMoreListener {
            request()
        }

        // The callbacks are positional: a no-op, like and dislike (each given a position), then
        // block and report (each given the entity).
        adapter = ShowOffYourPicsAdapter(
            { _, _ ->

            },
            {
                onLikeBtnClick(it)
            },
            {
                onDisLikeBtnClick(it)
            },
            {
                block(it)
            },
            {
                report(it)
            }
        ).apply {
            // Opens the details screen and passes the tapped entity as a Serializable extra under
            // this key.
            setOnItemClickListener { _, _, position: Int ->
                val item = this@ShowOffYourPicsActivity.adapter.getItem(position)
                go("/tabAppCenter/showOffYourPicsDetails") {
                    withSerializable("KEY_SHOW_OFF_YOUR_PICS_DETAILS", item)
                }
            }
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        request(true)
        EventBusHelper.register(this)

        // Jumps to the top and hides the button at once, without waiting for the scroll listener.
        fab.click {
            recyclerView.scrollToPosition(0)
            fab.visible(false)
            appBarLayout.setExpanded(true, true)
        }
        autoVisPinButton()
    }

    /**
     * Shows the fab only while the list is scrolled away from the top: an offset of 0 hides it,
     * and any positive offset shows it.
     */
    private fun autoVisPinButton() {

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (recyclerView.computeVerticalScrollOffset() <= 0) {
                    fab.visible(false)
                } else {
                    fab.visible(true)
                }
            }

        })
    }

    /**
     * The dialog calls back with a value that is forwarded to blockUser along with the post
     * owner's id. withLoading shows progress during the call, BlockSuccessHandler(item) handles
     * the result, and the dialog also offers a route to report.
     */
    private fun block(item: ShowOffPicsEntity) {
        BlockUserDialog(
            this,
            {
                ApiService.api
                    .blockUser(item.userData.userId, it)
                    .compose(RxUtil.ioMain<Any>())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(this,
                        BlockSuccessHandler(item),
                        BlockErrorHandler))
            },
            report = {
               report(item)
            }
        ).show()
    }

    /**
     * Opens the report screen and hands it a ReportFeedbackAction built around the item.
     */
    private fun report(item: ShowOffPicsEntity) {
        go("/setting/report_feedback", this, param = ReportFeedbackAction(item))
    }

    /**
     * Optimistic like or unlike. Example: liked=0, likeCnt=5, downLiked=1, downVoteCnt=2 becomes
     * liked=1, likeCnt=6, downLiked=0, downVoteCnt=1. If the call fails, the counts go back to 5
     * and 2.
     */
    private fun onLikeBtnClick(position: Int) {
        val item = adapter.getItem(position)
        val type = if (item.liked == 0) "upVote" else "cancel"
        // Captured before the loop below mutates the rows, so that the error path can tell whether
        // a downvote has to be restored.
        val wasDownLiked = item.downLiked == 1
        val datas = adapter.data
        // Every row with the same attachId is updated, so duplicate entries of one post stay
        // consistent.
        datas.forEach {
            if (it.attachId == item.attachId) {
                if (type == "upVote") {
                    it.liked = 1
                    it.likeCnt += 1
                    if (it.downLiked == 1) {
                        it.downLiked = 0
                        it.downVoteCnt -= 1
                    }
                } else {
                    it.liked = 0
                    it.likeCnt -= 1
                }
            }
        }
        adapter.notifyDataSetChanged()
        ApiService.api.likeUserPhoto(item.userData.userId, item.attachId, type)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this,
                onSuccess = {
                },
                onError = { e ->
                    adapter.data.forEach { row ->
                        if (row.attachId == item.attachId) {
                            // Reverses exactly the branch applied above, and uses the flag
                            // captured before the mutation to restore a cleared downvote.
                            if (type == "upVote") {
                                row.liked = 0
                                row.likeCnt -= 1
                                if (wasDownLiked) {
                                    row.downLiked = 1
                                    row.downVoteCnt += 1
                                }
                            } else {
                                row.liked = 1
                                row.likeCnt += 1
                            }
                        }
                    }
                    adapter.notifyDataSetChanged()
                    ToastUtils.textToast(e.message)
                }
                , onFinally = {
                    dismissLoading()
                }
            ))


    }

    /**
     * Downvote or cancel without any optimistic change. Rows change only in onSuccess. Example:
     * downLiked=0, downVoteCnt=3, liked=1, likeCnt=7 becomes downLiked=1, downVoteCnt=4, liked=0,
     * likeCnt=6. A cancel only clears downLiked and decrements downVoteCnt.
     */
    private fun onDisLikeBtnClick(position: Int) {
        val item = adapter.getItem(position)
        val downVoteType = if (item.downLiked == 0) "downVote" else "cancel"
        ApiService.api.likeUserPhoto(item.userData.userId, item.attachId, downVoteType)
            .compose(RxUtil.ioMain<Any>())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this,
                onSuccess = {
                    adapter.data.forEach {
                        if (it.attachId == item.attachId) {
                            if (downVoteType == "downVote") {
                                it.downLiked = 1
                                it.downVoteCnt += 1
                                if (it.liked == 1) {
                                    it.liked = 0
                                    it.likeCnt -= 1
                                }

                            } else {
                                it.downLiked = 0
                                it.downVoteCnt -= 1
                            }
                        }
                    }
                    adapter.notifyDataSetChanged()
                },
                onError = DisLikeErrorHandler,
                onFinally = {
                    dismissLoading()
                }))
    }

    /**
     * Ends any refresh in progress before swapping the header and footer, so no running animation
     * is tied to the old views.
     */
    private fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        if (smartRefresh.isRefreshing) {
            smartRefresh.finishRefresh()
        }
        smartRefresh.setRefreshHeader(header)
        smartRefresh.setRefreshFooter(footer)
    }

    private val filter = ShowOffYourPicsFilter()
    private lateinit var sort: FilterSortTypeEntity
    /**
     * The popup offers filter.filterData() and highlights the current sort. On a pick, isChange is
     * computed before sort is reassigned, the choice is persisted, and the list is refreshed. When
     * the key differs, the list is cleared first.
     */
    private fun showFilter(view: View) {
        val list = filter.filterData()
        val function: (FilterSortTypeEntity) -> Unit = {
            val isChange = it.key != sort.key
            tvSort.text = it.key
            sort = it
            filter.saveFilter(it)
            request(true, isChange = isChange)
        }
        val filterPopup = AppCenterFilterPopup(
            context = this,
            anchor = view,
            data = list,
            sort = sort,
            onFilterItemComplete = function
        )

        filterPopup.show()
    }

    /**
     * With isChange, the rows are wiped and the page is reset before loading. The loading view
     * appears only when nothing is shown yet, so refreshing a filled list keeps its rows visible.
     */
    internal fun request(isRefresh: Boolean = false, isChange: Boolean = false) {

        if (isChange) {
            adapter.data.clear()
            adapter.notifyDataSetChanged()
            currentPage = 1
        }

        if (adapter.data.isEmpty()) {
            dataLoading.showLoading()
        }
        val map = mutableMapOf<String, String>()
        // A refresh ignores currentPage and always requests the first page.
        map["page"] = if (isRefresh) "1" else currentPage.toString()
        map["offset"] = "20"
        map["type"] = "5"
        // A sort value is sent only when it is non-empty and the entry is not the my-posts option.
        // With myPost set, the map holds page, offset, type and self=1, and no sort.
        if (!TextUtils.isEmpty(sort.value)) {
            if (!sort.myPost){
                map["sort"] = sort.value
            }
        }
        if (sort.myPost){
            map["self"] = "1"
        }

        ApiService.api.getShowOffPicsList(map)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this,
                RequestSuccessHandler(isRefresh, isChange, this),
                onError = {
                    if (adapter.data.isEmpty()) {
                        // The error view is shown only when the list is empty; otherwise the rows
                        // already loaded stay on screen. Retry goes through RequestRetryHandler.
                        dataLoading.showErrorView(
                            onRetry = RequestRetryHandler(this)
                        )
                    }
                },
                onFinally = {
                    smartRefresh.finishRefresh()
                    smartRefresh.finishLoadMore()
                }
            ))

    }

    /**
     * Ignored while the list is empty. Otherwise autoRefresh triggers the refresh listener, which
     * calls request(true).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        smartRefresh.autoRefresh()
        if (adapter.data.isEmpty()) {
            dataLoading.showEmptyView()
            smartRefresh.finishRefresh()
            smartRefresh.finishLoadMore()
        }
    }

    /**
     * Replaces every row whose attachId matches with the item carried by the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showOffYourStatusChangeEvent(event: ShowOffYourStatusChangeEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        adapter.data.forEachIndexed { index, showOffPicsEntity ->
            if (showOffPicsEntity.attachId == event.detailItem.attachId) adapter.setData(
                index,
                event.detailItem
            )
        }
    }

    /**
     * Refreshes whether or not the list is empty, so a new post can appear.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showOffPostEvent(event: PostShowOffEvent){
        smartRefresh.autoRefresh()
    }

    /**
     * Sets liked and increments likeCnt on every matching row, then calls setData so the adapter
     * redraws that position.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LikeUserPhotoEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        adapter.data.forEachIndexed { i: Int, it: ShowOffPicsEntity ->
            if (it.attachId == event.attachId) {
                it.liked = 1
                it.likeCnt += 1
                adapter.setData(i, it)
            }
        }
    }

    /**
     * The reverse of the like event: clears liked and decrements likeCnt on every matching row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CancelLikeUserPhotoEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        adapter.data.forEachIndexed { i, it ->
            if (it.attachId == event.attachId) {
                it.liked = 0
                it.likeCnt -= 1
                adapter.setData(i, it)
            }
        }
    }

    /**
     * Copies the comment count and the comments from the event onto the matching rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ShowOffYourStatusForProfileChangeEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        adapter.data.forEachIndexed { i, entity ->
            if (entity.attachId == event.attachId) {
                entity.commentCnt = event.commentCnt
                entity.comments = event.comments
                adapter.setData(i, entity)
            }

        }
    }

    /**
     * Unregisters before super.onDestroy, so no event reaches the adapter after the activity is
     * torn down.
     */
    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}

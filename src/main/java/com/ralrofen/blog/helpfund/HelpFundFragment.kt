/*
 * Shows a paged, pull-to-refresh list of help-fund posts for one contest, fetched with
 * ApiService.getBlogs and sorted or filtered by an order type from the fragment arguments.
 * initView reads the arguments, builds the adapter with its block, report, open, edit and delete
 * callbacks, sets up the refresh layout and makes the first request. request serves the first
 * load, refresh, load-more and error retry, and currentPage carries the next page number between
 * calls. EventBus events keep the loaded rows in step with uploads, deletions, edits and blocks
 * made elsewhere, and an activity-scoped view model carries the go-to-top button state and the
 * scroll-to-top signal.
 */
package com.ralrofen.blog.helpfund

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.blog.R
import com.ralrofen.blog.event.BlogStateEvent
import com.ralrofen.blog.event.UploadBlogEvent
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.data.entity.BlogEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HelpFundFragment : BaseFragment() {
    private val refreshLayout by bind<SmartRefreshLayout>(R.id.refresh_layout)
    private val loadingView by bind<DataLoadingView>(R.id.load_view)
    private val rvHelpFund by bind<RecyclerView>(R.id.rv_help_fund)
    /**
     * Scoped to the host activity, so every fragment of that activity shares the same go-to-top
     * state and scroll-to-top signal.
     */
    private val viewModel by activityViewModels<HelpFundControllerViewModel>()
    /**
     * Page number sent on the next load-more; request resets it to 2 after a refresh and moves it
     * on only when the server returns rows.
     */
    private var currentPage = 1
    var contestId = ""
    /**
     * 0 sorts by likes, 1 by latest and 2 asks for showContestType=1 instead; any other value
     * sends no order key.
     */
    private var helpFundOrderType = 0

    lateinit var adapter: HelpFundAdapter

    override fun getLayoutResId(): Int {
        return R.layout.fragment_help_fund
    }

    override fun initView(root: View) {
        EventBusHelper.register(this)
        // Both arguments fall back to defaults when missing: an empty contest id and order type 0.
        contestId = arguments?.getString("contest_id") ?: ""
        helpFundOrderType = arguments?.getInt(HELP_FUND_ORDER_TYPE) ?: 0

        (loadingView.loadingView as? LinearLayout)?.gravity = Gravity.CENTER_HORIZONTAL
        loadingView.showLoading()
        // The first flag tells the adapter whether this list is the showContestType (type 2) list;
        // the lambdas handle block, report, opening the detail page, edit and delete, in that
        // order.
        adapter = HelpFundAdapter(helpFundOrderType == 2, { block(it) }, this::report, {
            go("/blog/blogDetail") {
                withString("key_blog_id", it.blogId)
                withBoolean("key_show_view_count", false)
                withBoolean("key_is_like_heart_icon", true)
                withBoolean("key_is_show_hidden", false)
            }
        }, this::goEditHelpFund) {
            deleteHelpFund(it)
        }
        rvHelpFund.vertical()
        rvHelpFund.adapter = adapter
        initRefreshLayout()

        // Must come after the adapter is attached, because the listener reads the scroll offset of
        // this RecyclerView.
        autoVisPinButton()

        // First load: the loading view is already shown and page 1 is requested.
        request(
            isRefresh = true,
            isChange = false,
        )

        viewModel.onScrollPageTop.observe(viewLifecycleOwner) {
            rvHelpFund.scrollToPosition(0)
        }
    }

    /**
     * Returns true until initView has created the adapter, so callers can ask before the view
     * exists.
     */
    fun isEmpty() = if (this::adapter.isInitialized) {
        adapter.data.isEmpty()
    } else {
        true
    }

    /**
     * The whole entity is passed as JSON so the edit screen can prefill its fields.
     */
    private fun goEditHelpFund(item: BlogEntity) {
        go("/blog/help_fund_add") {
            withString("edit_help_fund", JsonUtil.toJson(item, BlogEntity::class.java))
            withString("/blog/help_fund_add", contestId)
        }
    }

    private fun deleteHelpFund(item: BlogEntity) {
        // The server delete runs only after the user confirms; on success the row is dropped
        // locally instead of reloading the list.
        CustomAlertDialog(
            context = requireContext(),
            message = getString(R.string.delete_blog_dialog_content),
            leftText = getString(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = getString(com.ralrofen.common.R.string.label_YES),
            leftAction = {},
            rightAction = {
                ApiService.api.deleteBlog(item.blogId)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(onSuccess = {
                        adapter.remove(item)
                    }, onFailed = {
                        ToastUtils.textToast(it.message)
                    }))
            }).show()
    }

    /**
     * Any offset above 0 shows the go-to-top button. Back at the very top (offset 0) it is hidden.
     */
    private fun autoVisPinButton() {
        rvHelpFund.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val scrollY = recyclerView.computeVerticalScrollOffset()
                viewModel.onGoTopButtonDisplay.value = scrollY > 0
            }
        })
    }

    private fun initRefreshLayout() {
        // Ends any refresh animation still running before the header, footer and listeners are
        // replaced.
        if (refreshLayout.isRefreshing) refreshLayout.finishRefresh()
        refreshLayout.setRefreshHeader(BaseListRefreshHeader(requireContext()))
        refreshLayout.setRefreshFooter(BaseListRefreshFooter(requireContext()))
        refreshLayout.setOnRefreshListener { request(isRefresh = true, isChange = false) }
        refreshLayout.setOnLoadMoreListener { request(isRefresh = false, isChange = false) }
    }

    /**
     * isRefresh asks for page 1 and replaces the list; isChange also clears the list and resets
     * currentPage before the request. With both false the next page is appended.
     */
    private fun request(isRefresh: Boolean, isChange: Boolean) {
        if (isChange) {
            adapter.data.clear()
            adapter.notifyDataSetChanged()
            currentPage = 1
        }
        // The full-screen loading view is shown only when no rows are on screen; otherwise the
        // refresh header or footer shows progress.
        if (adapter.data.isEmpty()) loadingView.showLoading()
        ApiService.api.getBlogs(mutableMapOf<String, String>().apply {
            put("contestId", contestId)
            // Sent as a fixed value on every request.
            put("offset", "10")
            when (helpFundOrderType) {
                0 -> put("order", "liked")
                1 -> {
                    put("order", "latest")
                }
                2 -> {
                    put("showContestType", "1")
                }
            }
            // A load-more sends currentPage, for example 3 after two successful pages.
            put("page", if (isRefresh) "1" else currentPage.toString())
        })
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = {
                val newData = it.results.filter { result -> result.blocked !=1 && result.blockedMe !=1 }
                if (isRefresh || isChange) {
                    // A refresh or change replaces the list, even with no visible row.
                    adapter.setList(newData)
                    // Only a reset from the error view scrolls back, since the list was rebuilt
                    // from scratch.
                    if (isChange) rvHelpFund.scrollToPosition(0)
                } else if (!isRefresh && !isChange) {
                    adapter.data.addAll(newData)
                }
                adapter.notifyDataSetChanged()

                loadingView.showContentView()
                refreshLayout.apply {
                    // With no rows both gestures are switched off, so an empty list can be
                    // reloaded only by a direct request call.
                    setEnableRefresh(adapter.data.isNotEmpty())
                    setEnableLoadMore(adapter.data.isNotEmpty())
                }

                if (it.results.isNotEmpty()) {
                    // The next page to fetch. A refresh loads page 1, so the next is 2; each
                    // load-more that returns rows moves one page on, e.g. 2 becomes 3. A page
                    // whose rows are all filtered out still moves it on.
                    currentPage = if (isRefresh || isChange) {
                        2
                    } else {
                        currentPage + 1
                    }
                }

                if (adapter.data.isEmpty()) {
                    // Ends both animations here because the gestures were just disabled above.
                    loadingView.showEmptyView()
                    refreshLayout.finishRefresh()
                    refreshLayout.finishLoadMore()
                }
            }, onFailed = {
                if (adapter.data.isEmpty()) {
                    // Retry clears the list and restarts from page 1 through the isChange path.
                    loadingView.showErrorView(onClick = {
                        request(
                            isRefresh = true,
                            isChange = true,
                        )
                    })
                    refreshLayout.apply {
                        setEnableRefresh(false)
                        setEnableLoadMore(false)
                    }
                }
            }, onCompleted = {
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }))
    }

    private fun block(item: BlogEntity) {
        // The note typed in the dialog may be null and is sent as an empty string then.
        BlockUserDialog(context = requireContext(), onConfirm = {
            requestBlock(item, it.orEmpty())
        }, onReportClick = {
            report(item)
        }).show()
    }

    private fun requestBlock(item: BlogEntity, note: String) {
        // When the server reports success, the posted UpdateUserStateEvent also reaches
        // onUpdateUserStateEvent in this fragment, which removes that user's rows.
        ApiService.api.blockUser(item.userId, note)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, onSuccess = {
                if (it.result) EventBusHelper.post(UpdateUserStateEvent(item.userId, isBlocked = 1))
                UserManager.getInstance().removeUserInfo(item.userId)
            }, onFailed = {
                ToastUtils.textToast(it.message)
            }))
    }

    private fun report(item: BlogEntity) {
        go("/setting/report_feedback", context = requireContext()) {
            withString("user_id", item.userId)
        }
    }

    override fun onDestroy() {
        // Pairs with the register call in initView so events stop arriving once the fragment is
        // destroyed.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UploadBlogEvent) {
        // Only state 2 triggers a reload from page 1; other states are ignored.
        if (event.cacheBlog.state == 2) {
            // A direct request: pull-to-refresh is switched off while the list is empty.
            request(isRefresh = true, isChange = false)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BlogStateEvent) {
        // Action 1003 removes every row with the event's blog id. If none remain, autoRefresh
        // reloads, since refresh was enabled while rows existed.
        if (event.action == 1003) {
            adapter.data.removeAll { it.blogId == event.blogEntity.blogId }
            adapter.notifyDataSetChanged()
            if (adapter.data.isEmpty()) {
                refreshLayout.autoRefresh()
            }
        } else {
            // For any other action the counters and vote state of the matching rows are copied
            // from the event entity.
            adapter.data.forEach {
                if (it.blogId == event.blogEntity.blogId) {
                    it.isVoted = event.blogEntity.isVoted
                    it.comments = event.blogEntity.comments
                    it.voters = event.blogEntity.voters
                    it.voteCnt = event.blogEntity.voteCnt
                    it.contest.voteUp = event.blogEntity.contest.voteUp
                    it.commentsCnt = event.blogEntity.commentsCnt
                    it.viewsCnt = event.blogEntity.viewsCnt

                    // Adapter positions include header views, so the header count is added to the
                    // data index, for example 1 header + index 4 = position 5.
                    val position = adapter.headerLayoutCount + adapter.data.indexOf(it)
                    if (event.action == 1001) {
                        // update the like state of the visible item in place
                        val view = adapter.getViewByPosition(position, R.id.cs_item_help_fund) ?: return@forEach
                        val ivLike = view.findViewById<ImageView>(R.id.iv_like) ?: return
                        val tvLikeCount = view.findViewById<TextView>(R.id.tv_like_count) ?: return
                        ivLike.isSelected = it.isVoted == 1
                        // A count of 0 hides the number; 1 or more shows it through formatter.
                        if (it.contest.voteUp < 1) {
                            tvLikeCount.invisible()
                        } else {
                            tvLikeCount.text = it.contest.voteUp.formatter()
                            tvLikeCount.visible()
                        }
                    } else {
                        // Actions other than 1001 rebind the whole row.
                        adapter.notifyItemChanged(position)
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Nothing to remove when no rows are loaded.
        if (adapter.data.isEmpty()) return
        if (event.isBlocked == 1) {
            // Removes every post by the blocked user, not only the one the block started from.
            adapter.data.removeAll { it.userId == event.userId }
            adapter.notifyDataSetChanged()
            if (adapter.data.isEmpty()) {
                loadingView.showEmptyView()
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }
        }
    }

    companion object {
        /**
         * Argument key for the order type read in initView.
         */
        const val HELP_FUND_ORDER_TYPE = "HELP_FUND_ORDER_TYPE"
    }
}

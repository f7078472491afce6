/*
 * An abstract base fragment that drives a paged chat-message list. initView wires the
 * SmartRefreshLayout, the RecyclerView and the subclass adapter, shows the loading view as the
 * adapter's empty view, and fires the first request for START_PAGE_NUM. Each request comes from
 * the subclass's createRequest and runs through RxUtil.ioMain into an HttpResultSubscriber, whose
 * lambdas re-enable pull-to-refresh before calling onSuccess or onFailed with the page number.
 * pageNum is shared state: httpRequest overwrites it, pull-to-refresh increments it, and a failed
 * later page decrements it again. Subclasses supply the adapter, the request and the list setup,
 * and may override the hooks for data handling and for the loading, error and empty views.
 */
package com.ralrofen.message.fragment

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.R
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.viewmodel.ViewModelWithFlag
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import io.reactivex.Flowable

abstract class ChatRoomBseListFragment : BaseFragment() {
    companion object {
        /**
         * onFailed compares against this value to tell a failed first load from a failed later
         * page.
         */
        const val START_PAGE_NUM = 1
    }

    protected lateinit var rvList: RecyclerView
    protected lateinit var srlContent: SmartRefreshLayout
    protected lateinit var loadingView: View
    protected lateinit var errorView: View
    protected lateinit var emptyView: View
    protected lateinit var adapter: BaseQuickAdapter<ViewModelWithFlag, BaseViewHolder>
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    /**
     * This class only reads the list, in onFailed, and never adds to it, so subclasses must fill
     * it for a first-page failure to show anything.
     */
    protected var dataList = arrayListOf<ViewModelWithFlag>()
    protected var pageNum = START_PAGE_NUM
    // 当前展示的item position
    var currentShowPosition: Int = 0

    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            recyclerViewOnScrolled()
        }
    }

    protected open fun recyclerViewOnScrolled() {
        // Only positions above 0 are stored. Scrolling back to the top keeps the last nonzero
        // value, so first visible 5 and then 0 leaves 5. An empty list, reported as -1, is also
        // ignored. The cast requires createLayoutManager to return a LinearLayoutManager.
        if ((rvList.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0) {
            currentShowPosition =
                (rvList.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        }
    }

    override fun getLayoutResId() = R.layout.fragment_base_list

    protected abstract fun createAdapter(): BaseQuickAdapter<ViewModelWithFlag, BaseViewHolder>
    protected abstract fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>>
    protected abstract fun initListView()

    /**
     * The order matters. The views and the refresh layout are set up before the adapter exists,
     * and the first request runs last, after rvList.adapter is assigned, because onFailed and the
     * error view use adapter.
     */
    override fun initView(root: View) {
        EventBusHelper.register(this)
        srlContent = findViewById(R.id.srl_content)
        rvList = findViewById(R.id.rv_list)
        loadingView = createLoadingView()
        errorView = createErrorView()
        emptyView = createEmptyView()
        rvList.layoutManager = createLayoutManager()
        // A zero change duration stops the fade animation when an item is updated in place.
        rvList.itemAnimator?.changeDuration = 0
        rvList.addOnScrollListener(onScrollListener)
        initListView()
        baseRefreshHeader = BaseListRefreshHeader(requireContext())
        baseRefreshFooter = BaseListRefreshFooter(requireContext())
        srlContent.setOnRefreshLoadMoreListener(defaultOnRefreshLoadMoreListener())
        // The header and footer are installed after the listener, and any running refresh is
        // finished first.
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        adapter = createAdapter()
        adapter.setEmptyView(loadingView)
        rvList.adapter = adapter
        // 第一次请求
        httpRequest(START_PAGE_NUM)
    }

    protected open fun defaultOnRefreshLoadMoreListener() = object : OnRefreshLoadMoreListener {

        override fun onRefresh(refreshLayout: RefreshLayout) {
            // Pull-down asks for the next page number, so 1 becomes 2. If page 2 fails, onFailed
            // takes its else branch and brings pageNum back to 1.
            pageNum++
            httpRequest(pageNum)
        }

        // Load-more does nothing here, and setCanRefreshOrLoadMore keeps it disabled anyway.
        override fun onLoadMore(refreshLayout: RefreshLayout) {
        }
    }

    protected open fun setRefreshHeaderAndFooter(
        header: RefreshHeader,
        footer: RefreshFooter
    ) {
        if (srlContent.isRefreshing) srlContent.finishRefresh()
        srlContent.setRefreshHeader(header)
        srlContent.setRefreshFooter(footer)
    }

    open fun httpRequest(pageNum: Int) {
        // The field is stored before the call, so onRefresh and onFailed work from the page that
        // was last requested.
        this.pageNum = pageNum
        createRequest()
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    {
                        // Refresh is re-enabled before either hook runs, so an override of
                        // onSuccess or onFailed can turn it off again.
                        setCanRefreshOrLoadMore(true)
                        onSuccess(it, pageNum)
                    },
                    {
                        setCanRefreshOrLoadMore(true)
                        onFailed(pageNum)
                    }, {
                        // This third callback goes to onRequestFinish, an empty hook that
                        // subclasses can override.
                        onRequestFinish()
                    }
                )
            )
    }

    protected open fun onSuccess(
        it: List<ChatMessageViewEntity>,
        pageNum: Int
    ) {
    }

    protected open fun onRequestFinish() {

    }


    protected open fun onFailed(pageNum: Int) {
        if (pageNum == START_PAGE_NUM) {
            // On a first-page failure the loading empty view is removed and dataList is shown in
            // its place, and pull-to-refresh stays disabled until a retry.
            srlContent.finishRefresh(false)
            // 错误时把数据更新给adapter，清除empty view
            adapter.setList(dataList)
            adapter.removeEmptyView()
            setCanRefreshOrLoadMore(false)
        } else {
            // On a later page, both animations are ended and pageNum is rolled back, so the next
            // pull asks for the same page again.
            srlContent.finishRefresh(false)
            srlContent.finishLoadMore(false)
            this.pageNum--
        }
    }

    /**
     * Both hooks return their input unchanged by default and are not called in this class.
     */
    protected open fun processData(it: List<ViewModelWithFlag>) = it
    protected open fun processDataBeforeAddInAdapter(it: List<ViewModelWithFlag>) = it

    protected open fun createLayoutManager(): RecyclerView.LayoutManager = LinearLayoutManager(context)

    // 创建loading view，可以自定义
    protected open fun createLoadingView(): View {
        return UIHelper.inflate(context, R.layout.layout_base_loading_view)
    }

    // 创建错误布局
    protected open fun createErrorView(): View {
        return UIHelper.inflate(context, R.layout.layout_base_error_view).apply {
            // A tap puts the loading view back, re-enables refresh and restarts from the first
            // page.
            this.click {
                adapter.setEmptyView(loadingView)
                setCanRefreshOrLoadMore(true)
                httpRequest(START_PAGE_NUM)
            }
        }
    }

    // 创建空布局
    protected open fun createEmptyView(): View {
        return UIHelper.inflate(context, R.layout.layout_base_empty_view).apply {
            // With the defaults, the title, the retry button and the default icon are shown, and
            // the content text and second button are hidden because their strings are empty.
            customEmptyView(this)
        }
    }

    /**
     * Refresh follows canDo, but load-more is always disabled, whatever the argument.
     */
    protected open fun setCanRefreshOrLoadMore(canDo: Boolean) {
        //下拉刷新是否生效
        srlContent.setEnableRefresh(canDo)
        //上加载是否生效
        srlContent.setEnableLoadMore(false)
    }

    /**
     * Each text view and button is visible only when its string is non-empty. The icon is hidden
     * when iconDrawable is null. Both buttons default to reloading the first page.
     */
    protected open fun customEmptyView(
        rootView: View,
        titleStr: String = string(R.string.empty),
        block: () -> Unit = { httpRequest(START_PAGE_NUM) },
        buttonStr: String = string(R.string.retry),
        contentStr: String = "",
        iconDrawable: Drawable? = drawable(R.drawable.empty_default),
        button2Str: String = "",
        button2Fun: () -> Unit = { httpRequest(START_PAGE_NUM) }

    ) {
        val titleView = rootView.findViewById<TextView>(R.id.tvEmptyTitle)
        val contentView = rootView.findViewById<TextView>(R.id.tvEmptyContent)
        val reloadButton = rootView.findViewById<Button>(R.id.btReload)
        val button2 = rootView.findViewById<Button>(R.id.bt02)
        val iconView = rootView.findViewById<ImageView>(R.id.ivIcon)
        titleView.text = titleStr
        titleView.visible(titleStr.isNotEmpty())
        contentView.text = contentStr
        contentView.visible(contentStr.isNotEmpty())
        reloadButton.text = buttonStr
        reloadButton.visible(buttonStr.isNotEmpty())
        // The click handlers are attached even when a button is hidden, so making it visible later
        // needs no rebinding.
        reloadButton.click { block() }
        button2.text = button2Str
        button2.visible(button2Str.isNotEmpty())
        button2.click { button2Fun() }
        //如果自定义图片的话
        if (iconDrawable != null) {
            iconView.setImageDrawable(iconDrawable)
            iconView.visible()
        } else {
            iconView.gone()
        }
    }

    override fun onDestroyView() {
        // The listener is removed here because the view can be destroyed while the fragment
        // instance lives on.
        rvList.removeOnScrollListener(onScrollListener)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // This pairs with the register call in initView.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    protected fun deleteItem(position: Int) {
        adapter.removeAt(position)
        // When the last item is removed, the empty view replaces the list and pull-to-refresh is
        // switched off.
        if (adapter.data.isEmpty()) {
            adapter.setEmptyView(emptyView)
            setCanRefreshOrLoadMore(false)
        }
    }

    /**
     * This is true while either a refresh or a load-more animation is running.
     */
    protected fun isRequest() = srlContent.isLoading || srlContent.isRefreshing

    fun isAdapterInitialized(): Boolean {
        // Reading the lateinit adapter before initView throws, so outside callers should check
        // this first.
        return ::adapter.isInitialized
    }
}

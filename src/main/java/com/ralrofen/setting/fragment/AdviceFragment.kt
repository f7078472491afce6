/*
 * Shows a paged list of advice items from the API, where each item is a title row that expands to
 * a single child row holding its HTML content. initView builds the placeholder views, wires the
 * pull-to-refresh layout and asks for the first page. httpRequest then sends a success to setData
 * and a failure to the error placeholder. The field pageNum is shared state: refresh and
 * placeholder retries ask for START_PAGE_NUM, load-more asks for the page after it, and setData
 * records whichever page came back. A PaySuccessEvent rebinds every row so the content rows pick
 * up the user's new gold status.
 */
package com.ralrofen.setting.fragment

import android.text.Html
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.data.entity.AdviceEntity
import com.ralrofen.common.data.entity.AdviceListEntity
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.setting.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AdviceFragment : BaseFragment() {

    companion object {
        const val START_PAGE_NUM = 1
    }

    private val srlContent by bind<SmartRefreshLayout>(R.id.srl_content)
    private val rvList by bind<RecyclerView>(R.id.rv_list)
    /**
     * Holds the last page that loaded, not the one in flight: after page 3 loads, the next
     * load-more asks for page 4.
     */
    private var pageNum = START_PAGE_NUM
    private lateinit var adapter: AdviceTitleAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var loadingView: View
    private lateinit var errorView: View
    private lateinit var emptyView: View
    override fun getLayoutResId(): Int {
        return R.layout.frg_setting_advice
    }

    override fun initView(root: View) {
        // The placeholders are inflated once and reused; they must exist before httpRequest runs,
        // because its failure branch shows errorView.
        loadingView = createLoadingView()
        errorView = createErrorView()
        emptyView = createEmptyView()
        layoutManager = LinearLayoutManager(requireContext())
        srlContent.setEnableRefresh(true)
        srlContent.setOnRefreshLoadMoreListener(defaultOnRefreshLoadMoreListener())
        srlContent.setRefreshHeader(BaseListRefreshHeader(requireContext()))
        srlContent.setRefreshFooter(BaseListRefreshFooter(requireContext()))
        rvList.layoutManager = layoutManager
        adapter = AdviceTitleAdapter()
        // The loading view shows only while the adapter holds no rows; setData removes it once the
        // first page arrives.
        adapter.setEmptyView(loadingView)
        rvList.adapter = adapter
        httpRequest(START_PAGE_NUM)
        // Paired with the unregister in onDestroyView, so events are received only while the view
        // exists.
        EventBusHelper.register(this)
    }

    private fun defaultOnRefreshLoadMoreListener(): OnRefreshLoadMoreListener {
        return (object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                httpRequest(START_PAGE_NUM)
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // pageNum is only advanced in setData once the page has loaded
                httpRequest(pageNum + 1)
            }
        })
    }

    /**
     * Turned off while the error placeholder is shown so no pull gesture can start a request;
     * tapping the placeholder turns both gestures back on.
     */
    private fun setCanRefreshOrLoadMore(canDo: Boolean) {
        srlContent.setEnableRefresh(canDo)
        srlContent.setEnableLoadMore(canDo)
    }

    private fun createLoadingView(): View {
        return UIHelper.inflate(context, com.ralrofen.common.R.layout.layout_base_loading_view)
    }

    private fun createErrorView(): View {
        val errorView = UIHelper.inflate(context, com.ralrofen.common.R.layout.layout_base_error_view)
        errorView.click {
            adapter.setEmptyView(loadingView)
            setCanRefreshOrLoadMore(true)
            httpRequest(START_PAGE_NUM)
        }
        return errorView
    }

    /**
     * A tap does the same as the error view: it restores the loading placeholder, turns the
     * gestures back on and asks for page 1 again.
     */
    private fun createEmptyView(): View {
        val errorView = UIHelper.inflate(context, com.ralrofen.common.R.layout.layout_base_empty_view)
        errorView.click {
            adapter.setEmptyView(loadingView)
            setCanRefreshOrLoadMore(true)
            httpRequest(START_PAGE_NUM)
        }
        return errorView
    }

    /**
     * The pageNum parameter hides the field; the success lambda captures it so setData knows which
     * page answered.
     */
    private fun httpRequest(pageNum: Int) {
        ApiService.api.getAdvice(pageNum).compose(RxUtil.ioMain()).subscribe(
            HttpResultSubscriber(this, {
                setData(it, pageNum)
            }, {
                // Both indicators are finished because either a refresh or a load-more may be the
                // one that failed.
                srlContent.finishRefresh(false)
                srlContent.finishLoadMore()
                // The error placeholder replaces the list only when nothing has loaded yet; a
                // failed load-more keeps the current rows and pageNum, so the next load-more asks
                // for the same page again.
                if (adapter.data.size == 0) {
                    adapter.removeEmptyView()
                    adapter.setEmptyView(errorView)
                    setCanRefreshOrLoadMore(false)
                }
            })
        )
    }

    private fun setData(it: AdviceListEntity, pageNum: Int) {
        adapter.removeEmptyView()
        srlContent.finishRefresh(true)
        srlContent.finishLoadMore()
        // The field moves only here, after a success, which keeps it equal to the last page
        // actually shown.
        this.pageNum = pageNum
        val listData = mutableListOf<TitleNode>()
        it.results.forEach {
            listData.add(TitleNode(it))
        }
        // Page 1 replaces the whole list, so a refresh drops older pages; any other page is
        // appended.
        if (pageNum == START_PAGE_NUM) {
            adapter.setList(listData)
        } else {
            adapter.addData(listData)
        }
    }

    inner class AdviceTitleAdapter : BaseNodeAdapter() {

        init {
            addNodeProvider(TitleProvider())
            addNodeProvider(ContentProvider())
        }

        /**
         * These ids must match each provider's itemViewType, 1 for titles and 2 for content, or
         * the adapter cannot find a provider for the row.
         */
        override fun getItemType(data: List<BaseNode>, position: Int): Int {
            val node = data[position]
            return when (node) {
                is TitleNode -> 1
                is ContentNode -> 2
                else -> -1
            }
        }
    }


    /**
     * Each title owns exactly one ContentNode child built from the same advice, and it starts
     * collapsed, so only titles show at first.
     */
    inner class TitleNode(val advice: AdviceEntity) : BaseExpandNode() {

        private val nodes = mutableListOf<BaseNode>()

        init {
            nodes.clear()
            nodes.add(ContentNode(advice.content))
            isExpanded = false
        }

        override val childNode: MutableList<BaseNode>?
            get() {
                return nodes
            }
    }


    /**
     * Returning null for childNode makes this a leaf that cannot expand further.
     */
    inner class ContentNode(val content: String) : BaseNode() {
        override val childNode: MutableList<BaseNode>?
            get() {
                return null
            }
    }

    inner class TitleProvider : BaseNodeProvider() {

        override val layoutId = R.layout.item_setting_advice_title
        override val itemViewType = 1

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            (item as? TitleNode)?.let {
                helper.setText(R.id.title, it.advice.title)
                // Sets the arrow without animation to match the node's current state, so a
                // recycled row never keeps another row's rotation.
                setArrowSpin(helper, item, false)
            }
        }

        override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
            getAdapter()?.let {
                it.expandOrCollapse(position, true, true, 200)
            }
            // When the tapped title is the last visible row, its content would open below the
            // screen; after 200 ms, the length of the expand animation, the list scrolls up by 100
            // dp.
            if (position == layoutManager.findLastVisibleItemPosition()) {
                rvList.postDelayed({
                    rvList.scrollBy(0, 100.dp2Px())
                }, 200)
            }
        }

        /**
         * The arrow points at 90 degrees when expanded and 0 when collapsed, either animated over
         * 200 ms with deceleration or set at once.
         */
        private fun setArrowSpin(helper: BaseViewHolder, data: BaseNode, isAnimate: Boolean) {
            val node = data as TitleNode
            val arrow = helper.getView<ImageView>(R.id.arrow)
            if (node.isExpanded) {
                if (isAnimate) {
                    ViewCompat.animate(arrow).setDuration(200).setInterpolator(
                        DecelerateInterpolator()
                    ).rotation(90.0f).start()
                } else {
                    arrow.rotation = 90.0f
                }
            } else {
                if (isAnimate) {
                    ViewCompat.animate(arrow).setDuration(200).setInterpolator(
                        DecelerateInterpolator()
                    ).rotation(0.0f).start()
                } else {
                    arrow.rotation = 0.0f
                }
            }
        }

        // Payload 200 is sent on expand/collapse, so the arrow is animated
        override fun convert(helper: BaseViewHolder, item: BaseNode, payloads: List<Any>) {
            payloads.forEach {
                when (it) {
                    is Int -> {
                        if (it == 200) {
                            setArrowSpin(helper, item, true)
                        }
                    }
                }
            }
        }

    }

    inner class ContentProvider : BaseNodeProvider() {

        override val layoutId = R.layout.item_setting_advice_item
        override val itemViewType = 2

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            (item as? ContentNode)?.let {
                // A missing user counts as not gold.
                val isGold = UserManager.getInstance().user?.isGold == true

                val content = helper.getView<ExpandableTextView>(R.id.content)
                content.originalText = Html.fromHtml(it.content, Html.FROM_HTML_MODE_LEGACY)
                // Gold users get the text uncollapsed with an empty collapse action; everyone else
                // keeps the collapsed form with the expand action, and the listener below opens
                // the upgrade screen.
                if (isGold) {
                    content.isCollapsed = false
                    content.setCollapseAction("")
                }
                content.setExpandAction("click here", " For details, ", true)
                content.setClickListener {
                    goUpgrade(from = "Settings_Dating_Advice")
                }
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(paySuccessEvent: PaySuccessEvent) {
        // A full rebind runs ContentProvider.convert again, so the gold check reads the user's
        // status after payment.
        adapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering here stops events from reaching a fragment whose views are gone.
        EventBusHelper.unregister(this)
    }
}

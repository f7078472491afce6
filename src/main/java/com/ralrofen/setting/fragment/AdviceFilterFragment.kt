/*
 * Shows a screen of advice filtered by category: a category tree on one side and a paged,
 * expandable list of advice on the other. Choosing a leaf category or a subcategory updates
 * categoryId and topPopular, then reloads page one through httpRequest. The list and category
 * requests run independently, and listLoadFailed stops a late category success from hiding the
 * list's error view. A pay success event rebinds both lists so content rows re-read the user's
 * gold status. EventBus registration in initView is paired with unregistration in onDestroyView.
 */
package com.ralrofen.setting.fragment

import android.text.Html
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.appbar.AppBarLayout
import com.ralrofen.common.data.entity.AddAdviceCategoryEntity
import com.ralrofen.common.data.entity.AdviceCategoryChildrenEvent
import com.ralrofen.common.data.entity.AdviceCategoryEntity
import com.ralrofen.common.data.entity.AdviceListEntity
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.view.PageControlView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.setting.R
import com.ralrofen.setting.adapter.AdviceContentNode
import com.ralrofen.setting.adapter.AdviceTitleNode
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The inner adapters and providers read and write this fragment's fields, so they must be created
 * after initView has bound the views.
 */
class AdviceFilterFragment : BaseFragment() {
    private val pageView: PageControlView by bind(R.id.page_view)
    private val rvCategory: RecyclerView by bind(R.id.rv_category)
    private val rvList: RecyclerView by bind(R.id.rv_list)
    private val tvCategoryTitle by bind<TextView>(R.id.tv_category_title)
    private val groupCategory by bind<Group>(R.id.group_category)
    private val scrollView by bind<NestedScrollView>(R.id.scrollView)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val appBarLayout by bind<AppBarLayout>(R.id.appbar_layout)

    /**
     * adapter and layoutManager drive the category tree in rvCategory; adviceListAdapter and
     * listLayoutManager drive the advice list in rvList.
     */
    private lateinit var adapter: AdviceTitleAdapter
    private lateinit var adviceListAdapter: AdviceListAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var listLayoutManager: LinearLayoutManager
    private lateinit var loadingView: View
    private lateinit var emptyView: View

    /**
     * Holds the last page that loaded successfully; setData writes it, and a failed request leaves
     * it unchanged.
     */
    private var pageNum = START_PAGE_NUM
    private val tvAdd by bind<TextView>(R.id.tv_add)

    /**
     * These defaults match the first category entry that setCategoryData adds, so the first load
     * asks for the popular list before any category is chosen.
     */
    private var categoryId = "most_popular_advices"
    private var topPopular = 1
    /**
     * Set by the list request and read by getCategoryList, so a category response cannot replace
     * the list's error view with content.
     */
    private var listLoadFailed = false

    override fun getLayoutResId(): Int = R.layout.frg_setting_filter_advice

    /**
     * Both recycler views get their layout managers and adapters before the first request, because
     * the success callbacks write into these adapters.
     */
    override fun initView(root: View) {
        loadingView = createLoadingView()
        emptyView = createEmptyView()
        layoutManager = LinearLayoutManager(requireContext())
        listLayoutManager = LinearLayoutManager(requireContext())
        rvCategory.layoutManager = layoutManager
        adapter = AdviceTitleAdapter()
        rvCategory.adapter = adapter
        rvList.layoutManager = listLayoutManager
        adviceListAdapter = AdviceListAdapter()
        rvList.adapter = adviceListAdapter

        // Moving between pages passes isRefresh = false, so the total page count and the page
        // controls are not rebuilt for a page change.
        pageView.setPageChangeListener(object : PageControlView.OnPageChangeListener {
            override fun pageChanged(pageControl: PageControlView, numPerPage: Int) {
                pageView.changeButtonStatus(numPerPage)
                httpRequest(numPerPage, false)
            }
        })
        // The advice list and the category tree are requested in parallel, and either response may
        // arrive first.
        httpRequest(START_PAGE_NUM)
        getCategoryList()
        tvAdd.setOnClickListener {
            go("/setting/add_advice")
        }
        // Registration lets paySuccessEvent receive events; onDestroyView undoes it.
        EventBusHelper.register(this)
    }

    private fun createLoadingView(): View {
        return UIHelper.inflate(context, com.ralrofen.common.R.layout.layout_base_loading_view)
    }

    /**
     * Tapping this view puts the loading view into the list as its empty view, then requests page
     * one again.
     */
    private fun createEmptyView(): View {
        return UIHelper.inflate<View>(context, com.ralrofen.common.R.layout.layout_base_empty_view).apply {
            click {
                adviceListAdapter.setEmptyView(loadingView)
                httpRequest(pageNum = START_PAGE_NUM)
            }
        }
    }

    /**
     * Requests 10 items for the given page with the current categoryId and topPopular. On failure
     * it shows a retry view that reloads page one and the category list, and it hides the category
     * group.
     */
    private fun httpRequest(pageNum: Int, isRefresh: Boolean = true) {
        showLoading()
        // Total pages is count / 10 rounded up: count 25 gives 25 % 10 = 5, so 3 pages, count 20
        // gives 2, count 0 gives 0. The pager shows only when topPopular is 0 and there is more
        // than one page.
        ApiService.api.getAdvice(pageNum, 10, categoryId, topPopular)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<AdviceListEntity>(this, onSuccess = {
                listLoadFailed = false
                dismissLoading()
                dataLoading.showContentView()
                groupCategory.visible()
                val totalPage = if (it.count % 10 > 0) it.count / 10 + 1 else it.count / 10
                pageView.visible(topPopular == 0 && totalPage > 1)
                if (isRefresh) {
                    // Runs only on a fresh load (a new category or a retry), so paging inside one
                    // category keeps its existing totals.
                    pageView.setTotalPage(totalPage)
                    pageView.initPageComposite()
                }

                it.setData(pageNum)
                scrollToTop()
            }, onError = {
                listLoadFailed = true
                dataLoading.showErrorView(onClick = {
                    httpRequest(START_PAGE_NUM)
                    getCategoryList()
                })
                groupCategory.gone()
                dismissLoading()
            }))
    }

    /**
     * Called after each successful list load so a new page or category starts at the top of both
     * the nested scroll and the app bar.
     */
    fun scrollToTop() {
        scrollView.scrollTo(0, 0)

        val behavior = (appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior
        if (behavior is AppBarLayout.Behavior) {
            // The offset is reset and the bar expanded only when it has actually scrolled away,
            // which avoids a needless layout pass.
            if (behavior.topAndBottomOffset != 0) {
                behavior.topAndBottomOffset = 0
                appBarLayout.setExpanded(true, true)
            }
        }
    }

    /**
     * Builds the category tree from the server response. On failure it shows the same retry view
     * as the list request.
     */
    internal fun getCategoryList() {
        ApiService.api.getAdviceCategory()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<AddAdviceCategoryEntity>(this, onSuccess = {
                if (!listLoadFailed) {
                    // If the list request has already failed, its error view stays on screen even
                    // when categories load.
                    dataLoading.showContentView()
                }
                it.setCategoryData()
            }, onError = {
                dataLoading.showErrorView(onClick = {
                    httpRequest(START_PAGE_NUM)
                    getCategoryList()
                })
            }))
    }

    /**
     * Puts two fixed entries (popular, then by date) ahead of the server's categories. Every node
     * is then cast to AdviceCategoryEntity, so each element of list is expected to be one.
     */
    private fun AddAdviceCategoryEntity.setCategoryData() {
        val entityList = arrayListOf<BaseNode>().apply {
            add(
                AdviceCategoryEntity(
                    id = "most_popular_advices",
                    title = "MOST POPULAR ADVICE",
                    topPopular = 1
                )
            )
            add(AdviceCategoryEntity(id = "tips_by_date", title = "TIPS BY DATE"))
            list.forEach {
                add(it)
            }
        }

        // Copies counts from categoryCnt onto children by matching categoryId to child id. A child
        // with no match keeps its existing cnt, and if several entries match, the last one wins.
        entityList.forEach {
            val entity = it as AdviceCategoryEntity
            entity.children.forEach { child ->
                categoryCnt.forEach { categoryCnt ->
                    if (categoryCnt.categoryId == child.id) {
                        child.cnt = categoryCnt.cnt
                    }
                }
            }
        }

        // Replacing the whole list resets the expanded state of every category.
        adapter.setList(entityList)
    }

    /**
     * Each result becomes a title node, and the page number is recorded only here, once the data
     * has arrived.
     */
    private fun AdviceListEntity.setData(pageNum: Int) {
        adviceListAdapter.removeEmptyView()
        this@AdviceFilterFragment.pageNum = pageNum
        val entityList = arrayListOf<BaseNode>().apply {
            results.forEach {
                add(AdviceTitleNode(it))
            }
        }

        adviceListAdapter.setList(entityList)
    }

    /**
     * Rebinding every row makes AdviceContentProvider check gold status again after a purchase.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(event: PaySuccessEvent) {
        adapter.notifyDataSetChanged()
        adviceListAdapter.notifyDataSetChanged()
    }


    /**
     * Undoes the registration made in initView, so no events reach this fragment after its view is
     * gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBusHelper.unregister(this)
    }

    companion object {
        const val START_PAGE_NUM = 1
    }

    /**
     * Item types 1 and 2 must equal the itemViewType of AdviceTitleProvider and
     * AdviceContentProvider. Any other node type maps to -1.
     */
    inner class AdviceListAdapter : BaseNodeAdapter() {
        init {
            addNodeProvider(AdviceTitleProvider())
            addNodeProvider(AdviceContentProvider())
        }

        override fun getItemType(data: List<BaseNode>, position: Int): Int {
            val node = data[position]
            return when (node) {
                is AdviceTitleNode -> {
                    1
                }
                is AdviceContentNode -> {
                    2
                }
                else -> {
                    -1
                }
            }
        }
    }

    /**
     * Binds the body of one advice item as HTML in an ExpandableTextView, with behaviour that
     * depends on gold status.
     */
    inner class AdviceContentProvider : BaseNodeProvider() {
        override val itemViewType: Int
            get() = 2
        override val layoutId: Int
            get() = R.layout.item_setting_advice_item

        override fun convert(helper: BaseViewHolder, item: BaseNode) = when (item) {
            is AdviceContentNode -> {
                // A user who is null counts as not gold. Non-gold users get an upgrade click on
                // the text. Gold users lose it (a row rebound after a purchase) and start
                // collapsed with an empty collapse label.
                val goldMember = UserManager.getInstance().user?.isGold ?: false
                val expandText = helper.getView<ExpandableTextView>(R.id.content)
                val spanned = Html.fromHtml(item.content, Html.FROM_HTML_MODE_LEGACY)
                expandText.setOriginalText(spanned)
                if (!goldMember) {
                    expandText.setClickListener {
                        goUpgrade(fromLabel = "Settings_Dating_Advice")
                    }
                }

                if (goldMember) {
                    expandText.setClickListener(null)
                    expandText.setCollapsed(true)
                    expandText.setCollapseAction("")
                }
                // Every row gets this expand action, whatever the user's gold status.
                expandText.setExpandAction("click here", " For details, ", true)
            }
            else -> {
            }
        }

    }


    /**
     * Maps category parents to type 1 (TitleProvider) and subcategories to type 2
     * (ContentProvider).
     */
    inner class AdviceTitleAdapter : BaseNodeAdapter() {
        init {
            addNodeProvider(TitleProvider())
            addNodeProvider(ContentProvider())
        }

        override fun getItemType(data: List<BaseNode>, position: Int): Int {
            val node = data[position]
            return when (node) {
                is AdviceCategoryEntity -> {
                    1
                }
                is AdviceCategoryChildrenEvent -> {
                    2
                }
                else -> {
                    -1
                }
            }
        }
    }

    /**
     * Binds an advice title row whose arrow turns to show whether its content is expanded. Tapping
     * the row toggles it.
     */
    inner class AdviceTitleProvider : BaseNodeProvider() {
        override val itemViewType: Int
            get() = 1
        override val layoutId: Int
            get() = R.layout.item_setting_advice_title

        override fun convert(helper: BaseViewHolder, item: BaseNode) = when (item) {
            is AdviceTitleNode -> {
                helper.setText(
                    R.id.title,
                    item.advice.title
                )
                // A full bind sets the arrow angle at once; animation happens only through the
                // payload path.
                setArrowSpin(helper, item, false)
            }
            else -> {
            }
        }

        /**
         * A partial bind does something only for the Int payload 200 sent by onClick. Other
         * payloads leave the row as it is.
         */
        override fun convert(helper: BaseViewHolder, item: BaseNode, payloads: List<Any>) {
            if (payloads.isNotEmpty()) {
                payloads.forEach {
                    if (it is Int && it == 200) {
                        setArrowSpin(helper, item, true)
                    }
                }
            }
        }

        override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
            // 200 is passed as the payload that triggers the animated arrow update
            getAdapter()?.expandOrCollapse(
                position,
                animate = true,
                notify = true,
                200
            )


            // If the tapped row is the last one visible, the list scrolls down 100dp after 200ms,
            // once the expansion animation has had time to run, so the new content comes into
            // view.
            if (position == listLayoutManager.findLastVisibleItemPosition()) {
                rvList.postDelayed({
                    rvList.scrollBy(0, 100.dp2Px())
                }, 200L)
            }
        }

        /**
         * The arrow is at 90 degrees when expanded and 0 when collapsed. With isAnimate it turns
         * over 200ms, otherwise it snaps.
         */
        private fun setArrowSpin(
            helper: BaseViewHolder,
            data: BaseNode,
            isAnimate: Boolean
        ) {
            data as AdviceTitleNode
            val imageView = helper.getView<ImageView>(R.id.arrow)
            if (data.isExpanded) {
                if (isAnimate) {
                    ViewCompat.animate(imageView)
                        .setDuration(200L)
                        .setInterpolator(DecelerateInterpolator())
                        .rotation(90F)
                        .start()
                } else {
                    imageView.rotation = 90F
                }
            } else {
                if (isAnimate) {
                    ViewCompat.animate(imageView)
                        .setDuration(200L)
                        .setInterpolator(DecelerateInterpolator())
                        .rotation(0F)
                        .start()
                } else {
                    imageView.rotation = 0F
                }
            }

        }
    }

    /**
     * Binds a top-level category. A category with children expands like a folder; one without
     * children acts as a selectable filter.
     */
    inner class TitleProvider : BaseNodeProvider() {
        override val itemViewType: Int
            get() = 1
        override val layoutId: Int
            get() = R.layout.item_setting_advice_category_title

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            when (item) {
                is AdviceCategoryEntity -> {
                    helper.setText(R.id.title, item.title)
                    // A category with no children has no arrow, because tapping it selects it
                    // rather than expanding it.
                    if (item.children.isNotEmpty()) {
                        helper.setGone(R.id.arrow, false)
                        setArrowSpin(helper, item, false)
                    } else {
                        helper.setGone(R.id.arrow, true)
                    }
                }
                else -> {
                }
            }
        }

        /**
         * A partial bind with payload 200 animates the arrow. For a childless category it also
         * hides the divider view.
         */
        override fun convert(helper: BaseViewHolder, item: BaseNode, payloads: List<Any>) {
            if (payloads.isNotEmpty()) {
                payloads.forEach {
                    if (it is Int && it == 200) {
                        item as AdviceCategoryEntity
                        if (item.children.isNotEmpty()) {
                            helper.setGone(
                                R.id.arrow,
                                false
                            )
                            setArrowSpin(helper, item, true)
                        } else {
                            helper.setGone(R.id.arrow, true)
                                .setGone(R.id.view, true)
                        }
                    }

                }
            }
        }

        /**
         * Categories with children toggle their subcategory list and may scroll it into view. A
         * childless one sets the filter and reloads page one.
         */
        override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
            data as AdviceCategoryEntity
            if (data.children.isNotEmpty()) {
                getAdapter()?.expandOrCollapse(
                    position,
                    animate = true,
                    notify = true,
                    200
                )


                if (position == layoutManager.findLastVisibleItemPosition()) {
                    rvCategory.postDelayed({
                        rvCategory.scrollBy(0, 100.dp2Px())
                    }, 200L)
                }
            } else {
                // The selected category's title is shown as HTML, and its topPopular decides
                // whether the pager can appear after the reload.
                tvCategoryTitle.text = Html.fromHtml(data.title, Html.FROM_HTML_MODE_LEGACY)
                categoryId = data.id
                topPopular = data.topPopular
                httpRequest(START_PAGE_NUM, true)
            }

        }

        /**
         * Besides turning the arrow, this hides R.id.view while the category is expanded and shows
         * it while collapsed.
         */
        private fun setArrowSpin(
            helper: BaseViewHolder,
            data: BaseNode,
            isAnimate: Boolean
        ) {
            data as AdviceCategoryEntity
            val imageView = helper.getView<ImageView>(R.id.arrow)
            if (data.isExpanded) {
                helper.setGone(R.id.view, true)
                if (isAnimate) {
                    ViewCompat.animate(imageView)
                        .setDuration(200L)
                        .setInterpolator(DecelerateInterpolator())
                        .rotation(90F)
                        .start()
                } else {
                    imageView.rotation = 90F
                }
            } else {
                helper.setGone(R.id.view, false)
                if (isAnimate) {
                    ViewCompat.animate(imageView)
                        .setDuration(200L)
                        .setInterpolator(DecelerateInterpolator())
                        .rotation(0F)
                        .start()
                } else {
                    imageView.rotation = 0F
                }
            }

        }
    }

    /**
     * Binds one subcategory row. Tapping it selects that subcategory as the filter.
     */
    inner class ContentProvider : BaseNodeProvider() {
        override val layoutId: Int
            get() = R.layout.item_advice_second_title_item
        override val itemViewType: Int
            get() = 2

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            when (item) {
                is AdviceCategoryChildrenEvent -> {
                    // The count comes from setCategoryData, so a child named Dating with cnt 12
                    // shows as "Dating (12)".
                    helper.getView<TextView>(R.id.title).text =
                        Html.fromHtml(
                            item.title + " (${item.cnt})",
                            Html.FROM_HTML_MODE_LEGACY
                        )
                }
                else -> {
                }
            }
        }

        /**
         * Runs the same steps as choosing a childless category: it stores the id and topPopular,
         * updates the title and reloads page one.
         */
        override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
            super.onClick(helper, view, data, position)
            data as AdviceCategoryChildrenEvent
            categoryId = data.id
            topPopular = data.topPopular
            tvCategoryTitle.text = Html.fromHtml(data.title, Html.FROM_HTML_MODE_LEGACY)
            httpRequest(START_PAGE_NUM, true)
        }
    }
}

/*
 * Shows a paged list of first-date ideas for one chosen child category, with a sort/filter popup,
 * a numbered page control and block/report actions on each item. On start it loads the category
 * tree, picks a default child category and then loads page 1. Category taps, filter choices and
 * page changes all go through requestData, which reads the shared fields categoryId, sortGender,
 * sortString and currentPage. EventBus events for like changes and blocked users update the loaded
 * list in place; the registration in initView is paired with the unregister in onDestroy.
 */
package com.ralrofen.module_center.firstdateidea

import com.alibaba.android.arouter.facade.annotation.Route
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.FirstDateIdeaEntity
import com.ralrofen.common.data.entity.FirstDateIdeaListEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.event.FirstIdeaLikeChangeEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.CompAppCenter
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.view.PageControlView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.AppCenterFilterPopup
import com.ralrofen.module_center.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = CompAppCenter.FirstDateIdea.PATH)
class FirstDateIdeaActivity : BaseActivity() {

    private val add by bind<TextView>(R.id.tv_add)
    private val addIcon by bind<ImageView>(R.id.icon_add)
    private val tvSort by bind<TextView>(R.id.tv_sort)
    private val ivSort by bind<ImageView>(R.id.iv_sort)
    private val recyclerView by bind<RecyclerView>(R.id.recycler)
    private lateinit var adapter: FirstDateIdeaAdapter
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private lateinit var listLayoutManager: LinearLayoutManager
    private val addMenu by bind<ImageView>(R.id.iv_add_menu)
    private val fab by bind<ImageButton>(R.id.fab)
    private val appBarLayout by bind<AppBarLayout>(R.id.appbar_layout)
    private var currentPage = 1
    /**
     * Overwritten by initSortData in initView before any request is sent, so this starting value
     * never reaches the API.
     */
    private var sortGender: Long? = 2L
    private var sortString = ""
    private val filterManage = FirstDateIdeaFilterManage()  // 排序管理类
    /**
     * Starting category; requestCategory replaces it only when some category has a child with a
     * non-zero cnt.
     */
    private var categoryId = 6L
    private lateinit var categoryAdapter: FirstDateIdeaCategoryTitleAdapter // 分类适配器

    /**
     * Property initializers run in declaration order, so this must stay below filterManage, which
     * it calls.
     */
    private var currentFilter: FilterSortTypeEntity = filterManage.defaultFilter() // 当前选中的筛选项

    override fun initView() {
        EventBusHelper.register(this)
        // Gives the toolbar a fixed 55dp height when the user's font scale is larger than normal.
        if (UserManager.getInstance().userSetFontScale > 1f) {
            getToolbar().setDefaultHeight(55.dp2Px())
        }

        getToolbar().left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }

        // Runs before any request so that sortGender and sortString match currentFilter.
        initSortData()

        listOf(add, addMenu, addIcon).clicks {
            go("/user/editMyFirstDateIdea")
        }
        //分页跳转到指定页面
        pageView.setPageChangeListener(object : PageControlView.OnPageChangeListener {
            override fun pageChanged(pageControl: PageControlView, numPerPage: Int) {
                pageView.changeButtonStatus(numPerPage)
                // Loads the chosen page with the loading dialog shown, because isInit is false.
                requestData(isRefresh = true, isChange = true, pageNum = numPerPage, false)
            }
        })
        listOf(tvSort, ivSort).clicks {
            // Taps are ignored while the data loading view is in its loading state.
            if (dataLoading.currentState == "type_loading") return@clicks
            showSortPopup(ivSort)
            ivSort.animate().rotation(180f)
        }
        // Scrolls the list back to the first item, hides the button and expands the app bar with
        // animation.
        fab.click {
            recyclerView.scrollToPosition(0)
            fab.visible(false)
            appBarLayout.setExpanded(true, true)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Passes block and report as callbacks, so the item actions run in this activity.
        adapter = FirstDateIdeaAdapter(::block, ::report)

        //列表分类
        listLayoutManager = LinearLayoutManager(this)


        rvCategory.layoutManager = listLayoutManager
        // The first callback does nothing. The second switches to the tapped child category,
        // reloads from page 1 and marks it as selected.
        categoryAdapter = FirstDateIdeaCategoryTitleAdapter({
        }, {
            categoryId = it.id
            requestData(true, false, 1, false)
            categoryAdapter.setCategoryId(categoryId)
        })

        rvCategory.adapter = categoryAdapter

        recyclerView.adapter = adapter
        // The category request starts the first list load; requestData is not called directly
        // here.
        requestCategory()
        autoVisPinButton()
    }

    /**
     * 1.页面启动请求分类
     * 请求分类：
     * 1.默认选中第一个有子分类的分类
     * 2.有数据的分类才显示出来
     * 3.显示默认分类列表
     */
    fun requestCategory() {
        // Stays visible through the first list load, because that load passes isInit=true and
        // skips the dialog; showContentView hides it on success.
        dataLoading.showLoading()
        ApiService.api.getFirstDateCategory().compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(this, {
                    val z = it.isNotEmpty()
                    if (z) {
                        val first =
                            it.firstOrNull { entity -> entity.children.any { c -> c.cnt > 0 } }
                        first?.let {
                            // The default is the first child with a non-zero cnt of the first
                            // category that has such children, so it stays after children with
                            // cnt 0 are filtered out below.
                            categoryId = it.children.first { c -> c.cnt > 0 }.id
                            categoryAdapter.setCategoryId(categoryId)
                        }

                    }
                    // Mutates the entities before setList, so the adapter only sees children with
                    // cnt > 0. Parent categories whose children are all removed stay in the list.
                    it.forEach { entity ->
                        entity.children = entity.children.filter {
                            it.cnt > 0
                        }
                    }

                    // isInit=true: the full-screen loading view already shown covers this load.
                    requestData(true, false, 1, true)

                    categoryAdapter.setList(it)
                }, {
                    // Retry reruns the whole category request, which then reloads the list.
                    dataLoading.showErrorView { requestCategory() }
                }, {

                })
            )
    }

    private fun autoVisPinButton() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The button shows only while the list is scrolled away from its top.
                if (recyclerView.computeVerticalScrollOffset() <= 0) {
                    fab.visible(false)
                } else {
                    fab.visible(true)
                }
            }
        })
    }

    private fun report(item: FirstDateIdeaEntity) {
        go("/setting/report_feedback", this) {
            // The reported user's id is sent as a string extra under "user_id".
            withString("user_id", item.userId.toString())
        }
    }

    private fun initSortData() {
        // Both branches set the same label. In the gender branch the value must be numeric, or
        // toLong() throws a NumberFormatException.
        if (currentFilter.isGender) {
            tvSort.text = string(com.ralrofen.common.R.string.sort_by_gender, currentFilter.key)
            sortGender = currentFilter.value.toLong()
            sortString = ""
        } else {
            tvSort.text = string(com.ralrofen.common.R.string.sort_by_gender, currentFilter.key)
            sortString = currentFilter.value
            sortGender = null
        }

    }

    private fun showSortPopup(filterView: View) {
        val list = filterManage.filterData()

        AppCenterFilterPopup(this, filterView, list, currentFilter, {
            // A gold-only filter sends a non-gold user to the upgrade screen and keeps the
            // previous filter. If there is no user, isGold == false is false, so the filter is
            // applied.
            if (it.needGold && UserManager.getInstance().user?.isGold == false) {
                goUpgrade(source = "Browse_Advanced_Filters_Banner")
                return@AppCenterFilterPopup
            }
            // The filter is stored, the sort fields are rebuilt from it, and the list is reloaded
            // from page 1, in that order.
            currentFilter = it
            filterManage.saveFilter(it)
            initSortData()
            requestData(true, true, 1, false)
        }, {
            ivSort.animate().rotation(360f)
        }).show()
    }

    /**
     * 请求列表数据
     * @param pageNum 请求的页码
     * @param isInit 是否为首次加载（首次加载不显示加载框）
     */
    private fun requestData(
        isRefresh: Boolean = false,
        isChange: Boolean = false,
        pageNum: Int,
        isInit: Boolean = false
    ) {
        // Stored before the call because the request reads currentPage.
        currentPage = pageNum
        if (!isInit)
            showLoading()

        ApiService.api.getFirstDateIdeaList(
            sortGender,
            categoryId,
            sortString,
            currentPage
        )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<FirstDateIdeaListEntity>(this, {
                dataLoading.showContentView()
                // Drops the current user's own ideas, comparing ids as strings. This happens after
                // the server has paged, so a page can show fewer than 10 items. If no user is
                // signed in, nothing is removed.
                it.results.removeAll {
                    it.userId.toString() == UserManager.getInstance().user?.userId
                }
                adapter.setList(it.results)
                adapter.notifyDataSetChanged()
                val empty = adapter.data.isEmpty()
                if (!empty) {
                    tvNoticeTitle.gone()
                    recyclerView.visible()
                } else {
                    tvNoticeTitle.visible()
                    recyclerView.gone()
                }

                // count is the server's total across all pages, not the size of this page.
                pageView.visible(it.count > 0)
                if (pageNum == 1) {
                    // Assumes 10 items per page, rounded up. Example: count 25 gives 2 + 1 = 3
                    // pages, count 30 gives 3 and count 0 gives 0. This only runs on page 1, so
                    // moving between pages keeps the page control's state.
                    pageView.setTotalPage(it.count / 10 + if (it.count % 10 > 0) 1 else 0)
                    pageView.initPageComposite()
                }
                scrollToTop()
            }, {
                // If a list is already shown, a failed load leaves it in place and shows no error
                // view.
                if (adapter.data.isEmpty()) {
                    dataLoading.showErrorView {
                        requestData(true, true, 1, false)
                    }
                }
            }, {
                // Runs after both success and failure, closing the dialog opened by showLoading.
                dismissLoading()
            }))
    }

    private val tvNoticeTitle by bind<TextView>(R.id.tvNoticeTitle)
    private val pageView by bind<PageControlView>(R.id.page_view)
    private val rvCategory by bind<RecyclerView>(R.id.rv_category)
    private val scrollView by bind<NestedScrollView>(R.id.scrollView)
    override fun getLayoutId(): Int {
        return R.layout.activity_first_date_idea
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    private fun block(item: FirstDateIdeaEntity) {
        // The dialog's callback supplies the value passed to blockUser along with the item's user
        // id.
        BlockUserDialog(this, {
            ApiService.api
                .blockUser(item.userId.toString(), it)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber<BooleanEntity>(this, {
                    // When the block succeeds, the posted event also reaches
                    // onUpdateUserStateEvent in this activity, which removes that user's items.
                    // removeUserInfo runs whether or not the result is true.
                    if (it.result) {
                        EventBusHelper.post(
                            UpdateUserStateEvent(
                                item.userId.toString(),
                                isBlocked = 1
                            )
                        )
                    }
                    UserManager.getInstance().removeUserInfo(item.userId.toString())
                }, {
                }))
        }, onReport = {
            report(item)
        }).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFirstIdeaLikeEvent(event: FirstIdeaLikeChangeEvent) {
        // Matches on user id and updates only the first item from that user. Example: liked 0
        // lowers likeCnt by 1, and any other value raises it by 1.
        val find = adapter.data.find { it.userId.toString() == event.userId }
        find?.let {
            it.likedIdea = event.liked
            it.likeCnt += if (event.liked == 0) -1 else 1
            val indexOf = adapter.data.indexOf(it)
            adapter.notifyItemChanged(indexOf)
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (adapter.data.isEmpty()) return
        // Removes every item by the blocked user. If the list is then empty, it shows the loading
        // view's empty state rather than tvNoticeTitle.
        if (event.isBlocked == 1) {
            adapter.data.removeAll {
                it.userId.toString() == event.userId
            }
            adapter.notifyDataSetChanged()
            if (adapter.data.isEmpty()) {
                dataLoading.showEmptyView()
            }
        }
    }

    fun scrollToTop() {
        // Resets the outer NestedScrollView, which holds the list, to its origin.
        scrollView.scrollTo(0, 0)
        // 展开顶部 AppBarLayout
        val layoutParams = appBarLayout.layoutParams as CoordinatorLayout.LayoutParams
        val behavior = layoutParams.behavior
        if (behavior is AppBarLayout.Behavior) {
            // Changes the offset and expands the app bar only when it is not already fully
            // expanded.
            if (behavior.topAndBottomOffset != 0) {
                behavior.topAndBottomOffset = 0 // 设置偏移量为 0
                appBarLayout.setExpanded(true, true) // 同时展开 AppBarLayout
            }
        }
    }
}

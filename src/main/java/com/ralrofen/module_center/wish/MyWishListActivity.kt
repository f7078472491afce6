/*
 * Shows a paged list of entries in the "myWish" category, with a sort popup, pull-to-refresh,
 * load-more and a button that jumps back to the top. initView wires the views and the adapter,
 * then calls request(true). request reads the current filter in typeEntity, loads a page of 20
 * from ApiService and either replaces or extends the adapter data, while tracking currentPage. "My
 * post" filters hide the add icon and send the own user id. EventBus handlers, registered in
 * initView and unregistered in onDestroy, patch the list when a user is blocked or an entry's
 * votes or comments change, and reload it when a wish is updated.
 */
package com.ralrofen.module_center.wish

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
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.event.MoreInfoStateEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.event.UpdateWishEvent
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
import com.ralrofen.module_center.morestory.MoreInfoListAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/tabAppCenter/lifeWishList")
class MyWishListActivity : BaseActivity() {
    private val ivSortArrow: ImageView by bind(R.id.iv_sort_arrow)
    private val tvSortTip: TextView by bind(R.id.tv_sort_tips)
    private val tvAdd: TextView by bind(R.id.tv_add)
    private val smartRefresh by bind<SmartRefreshLayout>(R.id.smartRefresh)
    private val recyclerView by bind<RecyclerView>(R.id.dataList)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val ivAddWish: ImageView by bind(R.id.iv_add_menu)
    private val fab by bind<ImageButton>(R.id.fab)
    private val appBarLayout by bind<AppBarLayout>(R.id.appbar_layout)
    /**
     * Page to ask for on the next load-more. It starts at 1, becomes 2 after a refresh or filter
     * change that returned entries, and goes up by one after each non-empty load-more.
     */
    private var currentPage = 1
    /**
     * Not reassigned in this class, so every request sends the same keyword.
     */
    private var searchKeyword = ""
    /**
     * Current sort/filter choice. It is set in initView before the first request, and every
     * request reads it.
     */
    private lateinit var typeEntity: FilterSortTypeEntity
    /**
     * Its data list is the single source of what is shown. request, the block flow and the event
     * handlers all change it in place and then call notifyDataSetChanged.
     */
    private lateinit var adapter: MoreInfoListAdapter

    override fun getLayoutId(): Int {
        return R.layout.activity_my_wish_list
    }

    override fun initView() {
        EventBusHelper.register(this)
        val toolbar = getToolbar()
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        // Tapping the title expands the app bar and scrolls to the first item, the same as the fab
        // does.
        toolbar.center(string(com.ralrofen.common.R.string.app_center_my_life_wish_title)).click {
            appBarLayout.setExpanded(true)
            recyclerView.scrollToPosition(0)
        }
        // Starts from MyWishFilter's default, and the label shows that entry's key.
        typeEntity = MyWishFilter().defaultFilter()
        tvSortTip.text = string(com.ralrofen.common.R.string.sort_by_gender, typeEntity.key)
        // The arrow turns to 180 when the popup opens, and the popup's dismiss callback turns it
        // to 360 so it points back down.
        listOf(ivSortArrow, tvSortTip).clicks {
            showFilter(ivSortArrow)
            ivSortArrow.animate().rotation(180F)
        }
        listOf(tvAdd, ivAddWish).clicks {
            go("/tabAppCenter/editLifeWish")
        }
        // Block and report actions from each row come back to this activity. CATEGORY_NAME tags
        // the rows with this list's category.
        adapter = MoreInfoListAdapter(true, true,
            { item -> block(item) },
            { entity -> report(entity) },
            CATEGORY_NAME
        ).apply {
            // The entry at the clicked position is serialized to JSON and passed together with the
            // category name to the detail screen.
            setOnItemClickListener { _, _, position ->
                go("/tabAppCenter/more_info_detail") {
                    withString("more_info_entity", JsonUtil.toJson(data[position]))
                    withString("category_name", CATEGORY_NAME)
                }
            }
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        setRefreshHeaderAndFooter()
        // A pull asks for page 1 and replaces the list. A load-more asks for currentPage and
        // appends to it.
        smartRefresh.setOnRefreshListener {
            request(true)
        }
        smartRefresh.setOnLoadMoreListener {
            request(false)
        }
        fab.click {
            recyclerView.scrollToPosition(0)
            fab.visible(false)
            appBarLayout.setExpanded(true, true)
        }
        // The list is empty at this point, so request shows the loading view before the first page
        // arrives.
        request(true)
        autoVisAddButton()
    }

    private fun autoVisAddButton() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // An offset of 0 means the list is at its top, so the fab is hidden. Any scroll
                // past the top shows it again.
                if (recyclerView.computeVerticalScrollOffset() <= 0) {
                    fab.visible(false)
                } else {
                    fab.visible(true)
                }
            }
        })
    }

    private fun showFilter(view: View) {
        val entity = MyWishFilter().filterData()
        AppCenterFilterPopup(this, view, entity, typeEntity, {
            // Picking the entry that is already selected gives isChanged false. The list is then
            // reloaded from page 1 without being cleared first, so the old rows stay visible until
            // the response replaces them.
            val isChanged = it.key != typeEntity.key
            typeEntity = it
            tvSortTip.text = (string(com.ralrofen.common.R.string.sort_by_gender, it.key))
            // The choice is saved through MyWishFilter before the reload starts.
            MyWishFilter().saveFilter(it)
            request(true, isChanged)
        }, {
            ivSortArrow.animate().rotation(360F)
        }).show()

    }

    private fun setRefreshHeaderAndFooter() {
        val mHeader = BaseListRefreshHeader(this)
        val mFooter = BaseListRefreshFooter(this)
        // Stops a refresh that is still running before the header and footer are replaced.
        if (smartRefresh.isRefreshing) {
            smartRefresh.finishRefresh()
        }
        smartRefresh.run {
            setRefreshHeader(mHeader)
            setRefreshFooter(mFooter)
        }
    }


    /**
     * isRefresh only decides whether page 1 or currentPage is asked for. isChange also clears the
     * list and resets the counter first, and because the list is then empty the loading view is
     * shown.
     */
    private fun request(isRefresh: Boolean = false, isChange: Boolean = false) {
        if (typeEntity.myPost) {
            ivAddWish.gone()
        } else {
            ivAddWish.visible()
        }
        if (isChange) {
            adapter.data.clear()
            adapter.notifyDataSetChanged()
            currentPage = 1
        }

        if (adapter.data.isEmpty()) {
            dataLoading.showLoading()
        }

        // "My posts" filters send the sort value without the "myPost" marker, plus the own user id
        ApiService.api.getMoreInfoList(
            CATEGORY_NAME,
            searchKeyword,
            if (typeEntity.myPost) typeEntity.value.replace("myPost", "") else typeEntity.value,
            20,
            if (isRefresh) 1 else currentPage,
            if (typeEntity.myPost)
                UserManager.getInstance().user?.userId else null
        ).compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    this@MyWishListActivity,
                    {
                        // Hide entries of users I blocked or who blocked me
                        val filter = it.filter { i ->
                            i.blocked != 1 && i.blockedMe != 1
                        }
                        // A refresh or filter change replaces the rows. A load-more appends the
                        // filtered page to the existing ones.
                        if (isRefresh || isChange) {
                            adapter.setList(filter)
                            if (isChange) recyclerView.scrollToPosition(0)
                        } else {
                            adapter.data.addAll(filter)
                        }
                        adapter.notifyDataSetChanged()
                        dataLoading.showContentView()
                        // When nothing is left, pull and load-more are both turned off. After
                        // that, only a filter change, an error retry or an UpdateWishEvent can
                        // load again. "My post" filters get an empty view that links to the
                        // editor, while other filters get a generic empty layout.
                        if (adapter.data.isEmpty()) {
                            if (typeEntity.myPost) {
                                adapter.setEmptyView(createEmptyView())
                            } else {
                                adapter.setEmptyView(R.layout.layout_keep_body_search_empty)
                            }
                            smartRefresh.setEnableRefresh(false)
                            smartRefresh.setEnableLoadMore(false)
                        } else {
                            smartRefresh.setEnableRefresh(true)
                            smartRefresh.setEnableLoadMore(true)
                        }
                        // The page counter moves only when the server returned at least one entry,
                        // even if all of them were removed by the block filter. A refresh or filter
                        // change sets it to 2 because page 1 was just loaded, so the next load-more
                        // asks for page 2. An empty page leaves the counter where it was.
                        if (it.isNotEmpty()) {
                            if (isRefresh || isChange) {
                                currentPage = 2
                            } else {
                                currentPage++
                            }
                        }
                    },
                    {
                        // A failure changes the screen only when there are no rows. In that case
                        // the error view's retry clears the list and reloads page 1.
                        if (adapter.data.isEmpty()) {
                            dataLoading.showErrorView {
                                request(true, true)
                            }
                        }
                    },
                    {
                        // Both indicators are finished whichever one started this request.
                        smartRefresh.finishRefresh()
                        smartRefresh.finishLoadMore()
                    }
                ))
    }

    private fun block(item: MoreInfoStoryEntity) {
        // The dialog's callback supplies the second argument for blockUser. A successful block
        // posts UpdateUserStateEvent, and this class's own handler then removes that user's rows.
        BlockUserDialog(this@MyWishListActivity, {
            ApiService.api.blockUser(item.userId, it)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    if (it.result) {
                        EventBusHelper.post(UpdateUserStateEvent(item.userId, isBlocked = 1))
                    }
                    // The cached user info is removed whether or not the server reported success.
                    UserManager.getInstance().removeUserInfo(item.userId)
                }, {
                    ToastUtils.textToast(it.message)
                }))
        }, report = {
            report(item)
        }).show()
    }

    private fun report(item: MoreInfoStoryEntity) {
        // Opens the report screen for the author of the entry, passing only the user id.
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // With no rows there is nothing to remove, which also keeps the empty view that request
        // set in place.
        if (adapter.data.isEmpty()) return
        if (event.isBlocked == 1) {
            // Removes every row by the blocked user. If that empties the list, dataLoading shows
            // its empty view and any running refresh or load-more is finished.
            adapter.data.removeAll {
                it.userId == event.userId
            }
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
        // Rows are matched by author id, not by entry, so every row from that author gets the
        // event entry's vote and comment values.
        if (event.categoryName == CATEGORY_NAME) {
            adapter.data.forEach {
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
    fun onUpdateSelfInfoEvent(event: UpdateWishEvent) {
        // Any wish update clears the list and reloads it from page 1 with the current filter.
        request(true, true)
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    private fun createEmptyView(): View {
        val inflate = UIHelper.inflate(this, R.layout.layout_center_wish_empty)
        // The clickable view is looked up by an id from another module's R class.
        val tvBlack = inflate.findViewById<TextView>(com.ralrofen.moment.R.id.tv_black)
        tvBlack.click {
            go("/tabAppCenter/editLifeWish")
        }
        return inflate
    }

    companion object {
        /**
         * Sent as the category in every request, passed to the adapter and the detail screen, and
         * compared against MoreInfoStateEvent so that only this category's updates are applied.
         */
        private const val CATEGORY_NAME = "myWish"
    }
}

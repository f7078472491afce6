/*
 * Shows a paged list of entries in the "businessStory" category, fetched with
 * ApiService.getMoreInfoList and displayed through MoreInfoListAdapter inside a
 * SmartRefreshLayout. initView wires clicks, the sort popup and the refresh and load-more
 * listeners, then starts the first fetch. request is the single path that clears, fetches, drops
 * blocked entries, fills the adapter and advances the page counter. EventBus handlers edit
 * adapter.data in place for block, vote, comment and photo-index changes. Registration happens in
 * initView and unregistration in onDestroy, so events arrive only while the activity lives.
 */
package com.ralrofen.module_center.careerlist

import com.ralrofen.libs.utils.json.JsonUtil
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
import com.ralrofen.common.event.PhotosNumberEvent
import com.ralrofen.common.event.UpdateBusinessEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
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
import com.ralrofen.module_center.AppCenterFilterPopup
import com.ralrofen.module_center.R
import com.ralrofen.module_center.morestory.MoreInfoListAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/tabAppCenter/business_career")
class BusinessCareerActivity : BaseActivity() {

    companion object {
        /**
         * Sent as the category in every list request, passed to the adapter and the detail screen,
         * and compared with MoreInfoStateEvent.categoryName to ignore other categories.
         */
        private const val CATEGORY_NAME = "businessStory"
    }

    private lateinit var adapter: MoreInfoListAdapter
    /**
     * Assigned in initView before the first request, and request reads it, so request must not run
     * before initView.
     */
    private lateinit var typeEntity: FilterSortTypeEntity

    private val ivSortArrow by bind<ImageView>(R.id.iv_sort_arrow)
    private val tvSortTip by bind<TextView>(R.id.tv_sort_tips)
    private val tvAdd by bind<TextView>(R.id.tv_add)
    private val appBarLayout by bind<AppBarLayout>(R.id.appbar_layout)
    private val smartRefresh by bind<SmartRefreshLayout>(R.id.smartRefresh)
    private val recyclerView by bind<RecyclerView>(R.id.dataList)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val ivAddBusiness by bind<ImageView>(R.id.iv_add_business)

    private val tvTitle by bind<TextView>(R.id.tv_title)
    private val fab by bind<ImageButton>(R.id.fab)

    /**
     * Next page for load-more. A refresh always asks for page 1 and then sets this to 2 if the
     * server returned anything. Example: a refresh returns 20 items, so this becomes 2; load-more
     * fetches page 2 and gets items, so it becomes 3; an empty page leaves it at 3.
     */
    private var currentPage = 1

    /**
     * Never reassigned in this class; sent unchanged as the search argument.
     */
    private var searchKeyword = ""

    override fun getLayoutId() = R.layout.activity_business_career_list

    override fun initView() {
        EventBusHelper.register(this)
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }

        tvTitle.click {
            appBarLayout.setExpanded(true)
            recyclerView.scrollToPosition(0)
        }

        // The saved or default filter must be loaded before the sort tip, which formats its key
        // into a string resource.
        typeEntity = BusinessCareerFilter().defaultFilter()
        tvSortTip.text = com.ralrofen.common.R.string.sort_by_gender.string(typeEntity.key)
        // Opening the popup turns the arrow to 180 degrees; the popup's dismiss callback turns it
        // to 360, pointing it back down.
        listOf<View>(ivSortArrow, tvSortTip).clicks {
            showFilter(ivSortArrow)
            ivSortArrow.animate().rotation(180f)
        }

        listOf<View>(tvAdd, ivAddBusiness).clicks {
            go("/tabAppCenter/edit_career_list")
        }

        // The first lambda handles block and the second handles report for a row.
        adapter = MoreInfoListAdapter(true, hasVideo = true, {
            block(it)
        }, {
            report(it)
        }, CATEGORY_NAME)
        // The clicked entry is serialized to JSON because the detail route receives it as a string
        // extra, together with the category.
        adapter.setOnItemClickListener { _, _, position ->
            go("/tabAppCenter/more_info_detail") {
                withString("more_info_entity", JsonUtil.toJson(adapter.data[position]))
                withString("category_name", CATEGORY_NAME)
            }
        }

        // Hides itself after jumping to the top; the scroll listener would otherwise keep it
        // visible until the offset reaches 0.
        fab.click {
            recyclerView.scrollToPosition(0)
            fab.visible(false)
            appBarLayout.setExpanded(true, true)
        }

        recyclerView.layoutManager = LinearLayoutManager(this@BusinessCareerActivity)
        recyclerView.adapter = adapter
        setRefreshHeaderAndFooter()
        // Pull-to-refresh reloads page 1, and load-more asks for currentPage.
        smartRefresh.setOnRefreshListener {
            request(true)
        }
        smartRefresh.setOnLoadMoreListener {
            request(false)
        }

        // The adapter is empty at this point, so request shows the loading view.
        request(true)
        autoVisAddButton()
    }

    private fun autoVisAddButton() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // An offset of 0 means the list is at its top, so the button hides; any scroll
                // down shows it again.
                if (recyclerView.computeVerticalScrollOffset() <= 0) {
                    fab.visible(false)
                } else {
                    fab.visible(true)
                }
            }
        })
    }

    private fun showFilter(view: View) {
        val list = BusinessCareerFilter().filterData()
        val filterPopup = AppCenterFilterPopup(this, view, list, typeEntity, {
            // anyChange is true only when a different key is picked. Reselecting the same option
            // refreshes page 1 but keeps the list rather than clearing it first.
            val anyChange = it.key != this.typeEntity.key
            this.typeEntity = it
            tvSortTip.text = com.ralrofen.common.R.string.sort_by_gender.string(it.key)
            BusinessCareerFilter().saveFilter(it)
            request(true, anyChange)
        }, {
            ivSortArrow.animate().rotation(360f)
        })
        filterPopup.show()
    }

    private fun setRefreshHeaderAndFooter() {
        val header: BaseListRefreshHeader = BaseListRefreshHeader(this)
        val footer: BaseListRefreshFooter = BaseListRefreshFooter(this)
        // Any refresh in progress is ended before the header is swapped out.
        if (smartRefresh.isRefreshing) {
            smartRefresh.finishRefresh()
        }
        smartRefresh.setRefreshHeader(header)
        smartRefresh.setRefreshFooter(footer)
    }

    /**
     * isChange empties the list and resets paging before the fetch, so the loading view appears.
     * isRefresh fetches page 1 and replaces the data. With neither flag, the page in currentPage
     * is appended.
     */
    private fun request(isRefresh: Boolean = false, isChange: Boolean = false) {
        if (isChange) {
            adapter.data.clear()
            adapter.notifyDataSetChanged()
            currentPage = 1
        }
        if (adapter.data.isEmpty()) {
            dataLoading.showLoading()
        }
        // With the own-posts filter, the add icon stays hidden on refresh until the result decides
        // whether to show it.
        if (typeEntity.myPost && isRefresh) {
            ivAddBusiness.gone()
        }
        // Pages hold 20 items. For own posts, "myPost" is removed from the filter value (for
        // example "AmyPost" becomes "A") and the current user's id is sent; otherwise the user id
        // argument is null.
        ApiService.api.getMoreInfoList(CATEGORY_NAME, searchKeyword, if (typeEntity.myPost) typeEntity.value.replace("myPost", "") else typeEntity.value, 20, (if (isRefresh) 1 else currentPage), if (typeEntity.myPost) UserManager.instance.user?.userId else null).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber<List<MoreInfoStoryEntity>>(this, onNext = {
            // hide entries the user blocked or that blocked the user
            val list = it.filter { moreInfoStoryEntity ->
                moreInfoStoryEntity.blocked != 1 && moreInfoStoryEntity.blockedMe != 1
            }
            if (isRefresh || isChange) {
                // A refresh or filter change replaces the whole list, and only a filter change
                // also jumps back to the top.
                adapter.setList(list)
                if (isChange) {
                    recyclerView.scrollToPosition(0)
                }
            } else {
                // Load-more appends the filtered page to what is already shown.
                adapter.data.addAll(list)
            }
            adapter.notifyDataSetChanged()
            dataLoading.showContentView()

            if (adapter.data.isEmpty()) {
                // With no entries, own posts show an empty view that links to the editor, while
                // other filters show the generic search-empty layout. Both cases disable refresh
                // and load-more until a later request returns data.
                if (typeEntity.myPost) {
                    adapter.setEmptyView(createEmptyView())
                    ivAddBusiness.gone()
                } else {
                    adapter.setEmptyView(R.layout.layout_keep_body_search_empty)
                    ivAddBusiness.visible()
                }
                smartRefresh.setEnableRefresh(false)
                smartRefresh.setEnableLoadMore(false)
            } else {
                ivAddBusiness.visible()
                smartRefresh.setEnableRefresh(true)
                smartRefresh.setEnableLoadMore(true)
            }

            if (it.isNotEmpty()) {
                if (isRefresh || isChange) {
                    currentPage = 2
                } else {
                    currentPage++
                }
            }
        }, onError = {
            if (adapter.data.isEmpty()) {
                // The error view only replaces an empty list, and its retry starts again from page
                // 1. When entries are already shown, they stay on screen.
                dataLoading.showErrorView {
                    request(true)
                }
            }
        }, onEnd = {
            smartRefresh.finishRefresh()
            smartRefresh.finishLoadMore()
        }))
    }

    private fun block(item: MoreInfoStoryEntity) {
        BlockUserDialog(this, {
            // On success, the posted UpdateUserStateEvent with isBlocked 1 also reaches
            // onUpdateUserStateEvent here, which removes that user's entries.
            ApiService.api.blockUser(item.userId, it).compose(RxUtil.ioMain()).compose(withLoading()).subscribe(HttpResultSubscriber(this, onNext = {
                EventBusHelper.post(UpdateUserStateEvent(item.userId, 1))
            }, onError = {
            }))
        }, onReportClick = {
            report(item)
        }).show()
    }

    private fun report(item: MoreInfoStoryEntity) {
        // Opens the feedback page keyed by the author's user id, not by the entry.
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        if (event.isBlocked == 1) {
            // Every entry by the blocked user is removed. If that empties the list, the empty view
            // is shown and both refresh indicators are stopped.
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
        if (adapter.data.isEmpty()) {
            return
        }
        // Entries are matched by userId, so every entry by the same author takes the event's vote
        // and comment values.
        if (event.categoryName == CATEGORY_NAME) {
            adapter.data.forEach { item ->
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
    fun onUpdateSelfInfoEvent(event: UpdateBusinessEvent) {
        // Only the own-posts view reloads, clearing the list and returning to page 1.
        if (typeEntity.myPost) {
            request(true, true)
        }
    }

    override fun onDestroy() {
        // Unregistering here stops handlers from touching adapter.data after the activity is
        // destroyed.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    private fun createEmptyView(): View {
        val emptyView = UIHelper.inflate(this, R.layout.layout_center_business_empty)
        // Leads to the same edit route as the add button and icon.
        emptyView.findViewById<TextView>(com.ralrofen.moment.R.id.tv_black).click {
            go("/tabAppCenter/edit_career_list")
        }
        return emptyView
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PhotosNumberEvent) {
        // The photo index is copied to every entry by that user, and the full rebind lets each row
        // show the stored scrollIndex.
        adapter.data.forEach {
            if (it.userId == event.userId) {
                it.scrollIndex = event.photoIndex
            }
        }
        adapter.notifyDataSetChanged()
    }
}

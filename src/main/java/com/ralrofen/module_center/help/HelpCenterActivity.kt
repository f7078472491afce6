/*
 * Shows a paged, filterable list of help posts with pull-to-refresh and load-more, and lets the
 * user block, report or delete posts. initView first restores the saved filter through initList,
 * then builds the adapter with block, report and delete callbacks and calls request. request
 * fetches 20 rows per page for the selected filter, drops blocked rows, and then either replaces
 * or appends the adapter data while moving currentPage forward. The chosen filter is saved as JSON
 * in shared preferences, so it survives restarts. EventBus events (registered at the end of
 * initView, unregistered in onDestroy) update counts, refresh the list or remove rows.
 */
package com.ralrofen.module_center.help

import com.alibaba.android.arouter.facade.annotation.Route
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.HelpCenterEntity
import com.ralrofen.common.data.entity.ItemHelpCenterEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.HelpCenterStateEvent
import com.ralrofen.common.event.UpdateHelpCenterEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.manager.HelpCenterManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.AppCenterFilterPopup
import com.ralrofen.module_center.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registered with ARouter under this path, so it is opened through go(...) like the routes this
 * screen itself uses.
 */
@Route(path = "/tabAppCenter/help_center")
class HelpCenterActivity: BaseActivity() {
    /**
     * Each view is looked up lazily on first access, which is safe only once the layout from
     * getLayoutId has been set on the activity.
     */
    private val add by lazy { findViewById<TextView>(R.id.tv_add) }
    private val titleView by lazy { findViewById<TextView>(R.id.tv_title) }
    private val back by lazy { findViewById<ImageView>(R.id.iv_back) }
    private val tv_sort by lazy { findViewById<TextView>(R.id.tv_sort) }
    private val tv_sort_tips by lazy { findViewById<TextView>(R.id.tv_sort_tips) }
    private val smartRefresh by lazy { findViewById<SmartRefreshLayout>(R.id.smartRefresh) }
    private val recycler by lazy { findViewById<RecyclerView>(R.id.recycler) }
    private val dataLoading by lazy { findViewById<DataLoadingView>(R.id.dataLoading) }
    private val iv_add_menu by lazy { findViewById<ImageView>(R.id.iv_add_menu) }
    private val fab by lazy { findViewById<ImageButton>(R.id.fab) }
    private val appBarLayout by lazy { findViewById<AppBarLayout>(R.id.appbar_layout) }
    private val iv_sort by lazy { findViewById<ImageView>(R.id.iv_sort) }
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    /**
     * Page number the next load-more asks for; it becomes 2 after a refresh that returned rows and
     * grows by one after each non-empty load-more.
     */
    private var currentPage = 1
    private lateinit var adapter: HelpCenterAdapter
    /**
     * Both filter fields are lateinit and assigned in initList, so reading them before initList
     * runs throws.
     */
    private lateinit var sortList: List<FilterSortTypeEntity>
    private lateinit var selectFilterEntity: FilterSortTypeEntity
    override fun initView() {
        titleView.keepOriginTextSize(16F)

        titleView.click {
            recycler.scrollToPosition(0)
        }

        back.click {
            finish()
        }
        dataLoading.showLoading()
        initList()
        // The three lambdas are, in order, block, report and delete; the delete one only opens a
        // confirmation dialog.
        adapter = HelpCenterAdapter({
            block(it)
        },
            { report(it)  },
            {
                // Only the YES button calls deleteHelp; cancel just closes the dialog.
                CustomAlertDialog(
                    this
                    ,content = string(com.ralrofen.common.R.string.label_delete_aid_center_tip)
                    ,leftText = string(com.ralrofen.common.R.string.label_cancel)
                    ,rightText = string(com.ralrofen.common.R.string.label_YES)
                    ,leftBtnColor =   com.ralrofen.common.R.color.color_888888
                    ,rightBtnColor =   com.ralrofen.common.R.color.text_theme
                    ,rightAction = { deleteHelp(it) },
                    leftAction = {

                    }
                ).show()
            }
        )
        recycler.vertical()
        recycler.adapter = adapter
        request(isRefresh = true)
        // Both add buttons open the editor prefilled with the user's cached help text, or an empty
        // string when none is loaded.
        listOf(add,iv_add_menu).clicks {
            go("/user/editMyHelpCenter", param = {
                    withString("HELP_CENTER_CONTENT", HelpCenterManager.getInstance().userHelpData.value?.help?:"")
            })
        }

        // Besides scrolling, this hides the button at once and re-expands the app bar with
        // animation, so the header is visible again at the top.
        fab.click {
            recycler.scrollToPosition(0)
            fab.visible(false)
            appBarLayout.setExpanded(true,true)
        }
        tv_sort.text = selectFilterEntity.key
        // The popup is anchored to tv_sort_tips and the arrow turns to 180 degrees; the dismiss
        // callback in showSortPopup turns it on to 360, which looks the same as the start.
        listOf(tv_sort,tv_sort_tips,iv_sort).clicks {
            showSortPopup(tv_sort_tips)
            iv_sort.animate().rotation(180f)
        }
        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        // Finishes any running refresh before swapping the header, then sets the footer.
        setRefreshHeaderAndFooter(baseRefreshHeader,baseRefreshFooter)
        smartRefresh.setOnRefreshListener {
            request(isRefresh = true)
        }
        smartRefresh.setOnLoadMoreListener {
            request(isRefresh = false)
        }
        EventBusHelper.register(this)
        autoVisPinButton()
    }

    /**
     * Nothing identifying the item is sent to the server; the item is only posted on success, so
     * onDeleteEvent removes every row with the same userId.
     */
    fun deleteHelp(item: ItemHelpCenterEntity) {
        ApiService.getApi().deleteHelp()
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, onNext = {
                if (it.result){
                    // Clears the cached help text, so the add buttons open the editor empty
                    // afterwards.
                    HelpCenterManager.getInstance().userHelpData.value = HelpCenterEntity("", 1)
                    EventBusHelper.post(item)
                }else{
                    // A false result is reported with the offline message rather than a
                    // server-specific one.
                    ToastUtils.textToast(com.ralrofen.common.R.string.network_offline)
                }
            }, onError = {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * The button is shown whenever the list is scrolled away from the top; a scroll offset of 0 or
     * less hides it.
     */
    private fun autoVisPinButton() {
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (recyclerView.computeVerticalScrollOffset() <=0){
                    fab.visible(false)
                }else{
                    fab.visible(true)
                }
            }
        })
    }

    /**
     * Each option's value is sent as the server's sort or filter parameter. "My Post" is marked by
     * myPost and a "myPost" prefix, which request strips, so it is sent as "created" together with
     * the user's id.
     */
    private fun initList() {
        val nearest = FilterSortTypeEntity().apply {
            key = "Nearest"
            value = "distance"
        }
        val newest = FilterSortTypeEntity().apply {
            key = "Newest"
            value = "created"
        }
        val myPostEntity = FilterSortTypeEntity().apply {
            key = "My Post"
            value = "myPostcreated"
            myPost = true
        }
        val offerHelp = FilterSortTypeEntity().apply {
            key = "#give help"
            value = "offerhelp"
        }
        val getHelp = FilterSortTypeEntity().apply {
            key = "#get help"
            value = "askforhelp"
        }
        sortList = mutableListOf(nearest, newest, myPostEntity, offerHelp, getHelp)
        // Falls back to Nearest when nothing is saved. The restored object is a new instance, not
        // one of sortList, so the popup callback compares by key.
        selectFilterEntity = JsonUtil.fromJson<FilterSortTypeEntity>(SharedPreferenceUtil.get("KEY_APP_CENTER_FILTER_SELECT", JsonUtil.toJson(sortList[0])), FilterSortTypeEntity::class.java)
    }

    override fun getLayoutId(): Int = R.layout.activity_help_center

    /**
     * isRefresh asks for page 1 and replaces the rows; isChange also clears the list first and
     * jumps to the top. With neither flag, the call is a load-more that appends currentPage's
     * rows.
     */
    fun request(isRefresh: Boolean = false, isChange: Boolean = false) {
        if (isChange) {
            adapter.data.clear()
            adapter.notifyDataSetChanged()
            currentPage = 1
        }
        // The full-screen loader appears only when there are no rows, so a refresh keeps the
        // current rows visible.
        if (adapter.data.isEmpty()){
            dataLoading.showLoading()
        }
        // Example: for "My Post" this sends sort "created", the page number and the user's id;
        // every other filter sends its value unchanged and a null user id.
        ApiService.getApi().getHelpCenterList(
            20,
            if (selectFilterEntity.myPost) selectFilterEntity.value.replace("myPost", "") else selectFilterEntity.value, if(isRefresh) 1 else currentPage, if (selectFilterEntity.myPost) UserManager.getInstance().user?.userId else null
        )
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(this, onNext = {
                    // Posts of blocked users, or users who blocked me, are not shown
                    val filter = it.filter { it.blocked != 1 && it.blockedMe !=1 }
                    if (selectFilterEntity.value == "myPostcreated" && filter.isEmpty()){
                        // The menu add icon is hidden only when the "My Post" filter leaves no
                        // visible rows.
                        iv_add_menu.visible(false)
                    }else{
                        iv_add_menu.visible(true)
                    }
                    if (isRefresh || isChange) {
                        // A refresh replaces the rows even when it yields none, so stale rows go.
                        adapter.setList(filter)
                        // Only a filter change jumps back to the first row; a plain refresh keeps
                        // the scroll position.
                        if (isChange) recycler.scrollToPosition(0)
                    } else {
                        adapter.data.addAll(filter)
                    }
                    adapter.notifyDataSetChanged()

                    dataLoading.showContentView()

                    if (adapter.data.isNotEmpty()){
                        smartRefresh.setEnableRefresh(true)
                        smartRefresh.setEnableLoadMore(true)
                    }else{
                        // With no rows both gestures are switched off, so a new load has to come
                        // from an event handler or the empty view's button.
                        adapter.setEmptyView(createEmptyView())
                        smartRefresh.setEnableRefresh(false)
                        smartRefresh.setEnableLoadMore(false)
                    }
                    if (it.isNotEmpty()){
                        // The page advances whenever the server returned rows, even if all were
                        // filtered out. After a refresh or filter change page 1 is loaded, so the
                        // next load-more asks for 2. An empty page leaves the counter where it is.
                        if (!isRefresh && !isChange) {
                            // Example: the first load returns 20 rows, so currentPage becomes 2; a
                            // load-more with 20 rows makes it 3; a load-more with none leaves it
                            // at 3.
                            currentPage++
                        }else{
                            currentPage = 2
                        }
                    }
                }, onError = {

                    if (adapter.data.isEmpty()){
                        // Errors show the retry view only when the list is empty; existing rows
                        // stay untouched, and retry does a full refresh.
                        dataLoading.showErrorView(onClick = { request(isRefresh = true) })
                        smartRefresh.setEnableRefresh(false)
                        smartRefresh.setEnableLoadMore(false)
                    }
                }, onComplete = {
                    smartRefresh.finishRefresh()
                    smartRefresh.finishLoadMore()
                })
            )
    }

    private fun setRefreshHeaderAndFooter(header:RefreshHeader, footer:RefreshFooter) {
        if (smartRefresh.isRefreshing) smartRefresh.finishRefresh()
        smartRefresh.setRefreshHeader(header)

        smartRefresh.setRefreshFooter(footer)
    }

    private fun block(item: ItemHelpCenterEntity) {
        // The first callback receives the chosen reason and blocks the post's author. On success
        // it posts the item, so onDeleteEvent drops all of that user's rows; the trailing lambda
        // reports the user instead.
        BlockUserDialog(this, { reason: String? ->
            ApiService.getApi().blockUser(item.userId, reason)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(
                    HttpResultSubscriber(
                        this,
                        onNext = { EventBusHelper.post(item) },
                    onError = { ToastUtils.textToast(it.message) }
                    )
                )
        }) {
            report(item)
        }.show()
    }

    private fun report(item: ItemHelpCenterEntity) {
        // Only the post author's userId is passed to the report screen.
        go("/setting/report_feedback",this, param = {
            withString("userId", item.userId)
        })
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy so no event reaches this activity during or after
        // teardown.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    private fun showSortPopup(filterView: View) {
        AppCenterFilterPopup(
            this,
            filterView,
            sortList,
            selectFilterEntity,
            {
                // Changes are detected by key, because the restored selection is a separate
                // object. Choosing the same option again refreshes without clearing the list;
                // choosing another clears it and resets paging.
                val changed = it.key != selectFilterEntity.key
                tv_sort.text = it.key
                selectFilterEntity = it
                // Saves the choice so initList restores it the next time the screen opens.
                SharedPreferenceUtil.put("KEY_APP_CENTER_FILTER_SELECT", JsonUtil.toJson(it))
                request(isRefresh = true, isChange = changed)
            },
            {
                iv_sort.animate().rotation(360f)
            }
        ).show()
    }

   @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onEvent(event: HelpCenterStateEvent){
        // Matches by userId, so every row of that author gets the event's like, vote and comment
        // values, not just the edited post.
        adapter.data.forEach {
            if (it.userId == event.itemHelpCenterEntity.userId){
                it.likeCnt = event.itemHelpCenterEntity.likeCnt
                it.voted  = event.itemHelpCenterEntity.voted
                it.commentCnt  = event.itemHelpCenterEntity.commentCnt
            }
        }
        adapter.notifyDataSetChanged()

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onEvent(event: UpdateHelpCenterEvent){
       // A direct request: pull-to-refresh is switched off while the list is empty.
       request(isRefresh = true)
            }

    /**
     * Ignored while the list is empty. Otherwise a blocked user's rows are removed right away and
     * the list is then refreshed whatever isBlocked says.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onUpdateUserStateEvent(event: UpdateUserStateEvent){
        if (adapter.data.isEmpty()) return
        if (event.isBlocked == 1){
            adapter.data.removeAll { it.userId == event.userId }
            adapter.notifyDataSetChanged()
            if (adapter.data.isEmpty()){
                // When the removal empties the list, the loader's empty view is shown and any
                // running refresh or load-more indicator is stopped.
                dataLoading.showEmptyView()
                smartRefresh.finishRefresh()
                smartRefresh.finishLoadMore()
            }
        }
        request(isRefresh = true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onDeleteEvent(event: ItemHelpCenterEntity){
        if (adapter.data.isEmpty()) return
       adapter.data.removeAll { it.userId == event.userId }
        adapter.notifyDataSetChanged()
        if (adapter.data.isEmpty()){
            adapter.setEmptyView(createEmptyView())
        }
    }

    /**
     * Each call inflates a new view, whose button opens the same editor as the add buttons.
     */
    private fun createEmptyView(): View {
        val view = UIHelper.inflate(this, R.layout.layout_empty_help_view)
        val btAdd = view.findViewById<View>(R.id.btAdd)
        btAdd.click {
            go("/user/editMyHelpCenter", param = {
                withString("HELP_CENTER_CONTENT", HelpCenterManager.getInstance().userHelpData.value?.help?:"")
            })
        }
        return view
    }
}

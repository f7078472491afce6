/*
 * Shows a paged list of anonymous Q&A questions with a category filter and keeps it in step with
 * other screens through EventBus events. initView wires the toolbar, action views and
 * RecyclerView, then starts the category request and the first question request at the same time.
 * The shared fields page, stdType and currentStdType shape every request made by getQuestionList.
 * Each filter change resets page to 1 before reloading, and load-more increments it. Event
 * handlers patch the adapter's loaded items in place (answer counts, like counts, a blocked
 * author's posts) instead of refetching.
 */
package com.ralrofen.module_center.std

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.res.Resources
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.StdAddCommentEvent
import com.ralrofen.common.data.entity.StdAddQuestion
import com.ralrofen.common.data.entity.StdAddQuestionLike
import com.ralrofen.common.data.entity.StdQuestionItemEntity
import com.ralrofen.common.data.entity.StdQuestionType
import com.ralrofen.common.data.entity.StdTypeEntity
import com.ralrofen.common.data.entity.toFilterSortTypeEntityList
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.bindBaseHeaderAndFooter
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.defaultStr
import com.ralrofen.libs.extend.displayUnderlineWithClickableText
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.toIntExt
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.module_center.AppCenterFilterPopup
import com.ralrofen.module_center.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.Subscribe

@Route(path = "/tabAppCenter/std")
class STDActivity : BaseActivity() {
    /**
     * Null until bindRv runs; every use outside bindRv goes through safe calls, so a handler that
     * runs while it is null does nothing.
     */
    private var adapter: StdQuestionAdapter? = null
    /**
     * Selected category; its word also decides the My Questions and My Answers flags sent by
     * getQuestionList.
     */
    private var currentStdType: StdTypeEntity? = null
    override val layoutId: Int
        get() = R.layout.activity_stdactivity

    private val fab by bind<ImageButton>(R.id.fab)
    private val appBarLayout by bind<AppBarLayout>(R.id.appbar_layout)
    private val questionRv by bind<RecyclerView>(R.id.dataList)

    private val askAQuestionAnonymously by bind<TextView>(R.id.tv_add)
    private val addStd by bind<ImageView>(R.id.iv_add_menu)
    /**
     * One-based number of the page to request next; set back to 1 on refresh or filter change, and
     * stepped back when a load-more request fails.
     */
    private var page = 1
    private val smartRefresh by bind<SmartRefreshLayout>(R.id.smartRefresh)
    private val askedDescribeTip by bind<TextView>(R.id.askedDescribeTip)
    private val sort by bind<TextView>(R.id.tv_sort)
    private val tvSortTip by bind<TextView>(R.id.tv_sort_tips)
    /**
     * Category key sent to the server; it stays empty until a category is picked, because
     * getStdType changes only currentStdType.
     */
    private var stdType = ""
    private val dataLoadingView by bind<DataLoadingView>(R.id.dataLoading)
    /**
     * Categories from the server plus two local entries; it is empty until getStdType succeeds,
     * and the filter popup stays closed while it is empty.
     */
    private var stdTypeData = mutableListOf<StdTypeEntity>()
    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar
            .center(string(com.ralrofen.common.R.string.label_anonymous_std_q_a))
            .click {
                // Tapping the title jumps back to the top of the list and re-expands the app bar.
                questionRv.scrollToPosition(0)
                appBarLayout.setExpanded(true)
            }

        bindActionView()
        bindRv()
        // Both requests are asynchronous, so the first page is fetched with the empty stdType and
        // with both flags 0, since currentStdType is still null.
        getStdType()
        getQuestionList()

        fab.click {
            questionRv.scrollToPosition(0)
            fab.visible(false)
            appBarLayout.setExpanded(true, true)
        }
        autoVisAddButton()
    }

    private fun autoVisAddButton() {
        questionRv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // An offset of 0 means the list is at its top, so the scroll-to-top button is
                // hidden; any positive offset shows it.
                if (recyclerView.computeVerticalScrollOffset() <= 0) {
                    fab.visible(false)
                } else {
                    fab.visible(true)
                }
            }
        })
    }

    override fun initBeforeSetContent() {
        EventBusHelper.register(this)
    }

    @Subscribe
    fun addCommentEvent(event: StdAddCommentEvent) {
        // Matches by questionId; if that question is not on a loaded page, entity is null and only
        // the redraw runs. Counts are kept as strings, so "3" becomes "2" on delete or "4" on add.
        val entity = adapter?.data?.firstOrNull { it.questionId == event.questionId }
        if (event.isDelete) {
            entity?.answerCnt = (entity?.answerCnt.toIntExt() - 1).toString()
        } else {
            entity?.answerCnt = (entity?.answerCnt.toIntExt() + 1).toString()
        }
        adapter?.notifyDataSetChanged()
    }
    @Subscribe
    fun addQuestionLikeEvent(event: StdAddQuestionLike) {
        val entity = adapter?.data?.firstOrNull { it.questionId == event.questionId }
        // votedStatus "1" means liked and "0" not liked; it is set to "1" first and reset to "0"
        // in the unlike branch, so a like turns a count of "4" into "5".
        entity?.votedStatus = "1"
        if (event.liked) {
            entity?.questionVotedCnt = (entity?.questionVotedCnt.toIntExt() + 1).toString()
        } else {
            entity?.questionVotedCnt = (entity?.questionVotedCnt.toIntExt() - 1).toString()
            entity?.votedStatus = "0"
        }
        adapter?.notifyDataSetChanged()
    }

    @Subscribe
    fun addQuestion(event: StdAddQuestion) {
        // A question was posted elsewhere, so the list reloads from the first page to show it.
        page = 1
        showLoading()
        getQuestionList()
    }
    @Subscribe
    fun questionType(event: StdQuestionType) {
        stdType = event.stdType
        // The event value is compared with both word and name; with no match currentStdType
        // becomes null, and the sort label falls back to defaultStr.
        currentStdType = stdTypeData.firstOrNull { it.word == stdType || it.name == stdType }
        sort.text = currentStdType?.word.defaultStr()
        page = 1
        showLoading()
        getQuestionList()
    }
    @Subscribe
    fun updateUserStateEvent(event: UpdateUserStateEvent) {
        // 状态更新为 封禁
        if (event.isBlocked == 1) {
            val data = adapter?.data
            if (adapter != null && data != null && data.isNotEmpty()) {
                // Drops every loaded question written by the blocked user.
                adapter?.data?.removeAll { it.authorId == event.userId }
                adapter?.notifyDataSetChanged()
            }
        }
    }

    private fun bindActionView() {
        askAQuestionAnonymously.click {
            "/tabAppCenter/std_submit".go()
        }
        addStd.click {
            "/tabAppCenter/std_submit".go()

        }
        smartRefresh.setOnLoadMoreListener {
            // The page number rises before the request; getQuestionList rolls it back if no data
            // arrives.
            ++page
            getQuestionList()
        }
        smartRefresh.setOnRefreshListener {
            page = 1
            getQuestionList()
        }
        // Only the customer-service part of the tip is clickable, and it opens the feedback
        // screen.
        askedDescribeTip.displayUnderlineWithClickableText(string(R.string.label_frequently_asked_std_q_a_describe), string(com.ralrofen.common.R.string.label_customer_service)) {
            "/setting/feedback".go()
        }

        listOf<View>(sort, tvSortTip).clicks {  //隐藏键盘
            hiddenInputMethod()
            // Taps are ignored until the categories have loaded.
            if (stdTypeData.isEmpty()) return@clicks
            showFilter(tvSortTip)
        }
    }


    private fun showFilter(view: View) {
        val list = stdTypeData.toFilterSortTypeEntityList()
        // Selects the entry matching currentStdType; with no match the first entry is selected.
        val entity = list.firstOrNull { it.value == currentStdType?.id } ?: list.firstOrNull() ?: return
        // On selection the category is found again by id, and stdType takes its name rather than
        // its word before the list reloads from page 1.
        AppCenterFilterPopup(this, view, list, entity, {
            currentStdType = stdTypeData.firstOrNull { std -> std.id == it.value }
            sort.text = currentStdType?.word.defaultStr()
            stdType = currentStdType?.name.defaultStr()
            page = 1
            showLoading()
            getQuestionList()
        }).show()
    }

    @Suppress("UNCHECKED_CAST")
    private fun getStdType() {
        ApiService.api.stdTypes()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                // Cast to a mutable list so the two local entries can be appended after the
                // server's categories.
                stdTypeData = it as MutableList<StdTypeEntity>
                // Both local entries share the same middle argument; getQuestionList tells them
                // apart only by their word.
                stdTypeData.add(StdTypeEntity("My Questions", "all_types_of_stds", "My Questions"))
                stdTypeData.add(StdTypeEntity( "My Answers", "all_types_of_stds", "My Answers"))
                // The first entry becomes the default selection for the label, but stdType is left
                // unchanged, so the list already shown is not refiltered.
                currentStdType = stdTypeData.first()
                sort.text = currentStdType?.word.defaultStr() }, requestAfter = {}))
    }

    private fun bindRv() {
        // The loading placeholder stays until the first successful question response calls
        // showContentView.
        dataLoadingView.showLoading()
        questionRv.vertical()
        adapter = StdQuestionAdapter(  )
        val view = UIHelper.inflate(this, R.layout.layout_std_search_empty)
        adapter!!.setEmptyView(view)
        questionRv.adapter = adapter
        // Child views must be registered here to reach the item-child click listener below.
        adapter?.addChildClickViewIds(R.id.iv_like, R.id.iv_comment, R.id.stdType, R.id.ibMore)
        adapter?.setOnItemChildClickListener { adapter, view, position ->
            val entity = adapter.data[position] as StdQuestionItemEntity
            when (view.id) {
                R.id.iv_like -> {
                    // The like is toggled locally and redrawn first, so "0" with count "7" becomes
                    // "1" with "8". The server call is then handed to needVerify.
                    if (entity.votedStatus == "0") {
                        entity.votedStatus = "1"
                        entity.questionVotedCnt = (entity.questionVotedCnt.toIntExt() + 1).toString()
                        adapter.notifyItemChanged(position)
                    } else {
                        entity.votedStatus = "0"
                        entity.questionVotedCnt = (entity.questionVotedCnt.toIntExt() - 1).toString()
                        adapter.notifyItemChanged(position)
                    }
                    this.needVerify { likeQuestion(entity.questionId, position) }
                }
                R.id.iv_comment -> {
                    "/tabAppCenter/std_details".go {
                        withString("question_id", (adapter.data[position] as StdQuestionItemEntity).questionId)
                        // The comment button opens the details screen and asks it to show the
                        // keyboard.
                        withBoolean("key_show_keyboard", true)
                    }
                }
                R.id.stdType -> {
                    // Tapping a question's category label filters the list by that category's
                    // stdName, looked up by word or name.
                    stdType = (adapter.data[position] as StdQuestionItemEntity).stdName
                    currentStdType = stdTypeData.firstOrNull { it.word == stdType || it.name == stdType }
                    sort.text = currentStdType?.word.defaultStr()
                    page = 1
                    showLoading()
                    getQuestionList()
                }
                R.id.ibMore -> {
                    showBottomDialog(entity)
                }
            }
        }
        adapter?.setOnItemClickListener { adapter, _, position ->
            "/tabAppCenter/std_details".go {
                withString("question_id", (adapter.data[position] as StdQuestionItemEntity).questionId)
            }
        }
        smartRefresh.bindBaseHeaderAndFooter()
    }
    private fun likeQuestion(s: String, pos: Int) {
        // Both callbacks are empty, so the response does not change the locally toggled like
        // state.
        ApiService.api.stdLikeQuestion(s)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {}, requestAfter = {}))
    }

    private fun getQuestionList() {
        // Only the success callback sets loaded. requestAfter uses it to undo a failed load-more,
        // so a failed page 3 sets page back to 2, and it always ends the refresh and load-more
        // animations.
        var loaded = false
        ApiService.api.getStdQaList(
            stdType,
            if (currentStdType?.word.defaultStr() == "My Questions") 1 else 0,
            if (currentStdType?.word.defaultStr() == "My Answers") 1 else 0, page = page
        ).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                this, { data ->
                    loaded = true
                    dataLoadingView.showContentView()
                    // Page 1 replaces the list and later pages append to it; a null list on a
                    // later page appends nothing.
                    if (page == 1) {
                        adapter?.setList(data.list)
                    } else {
                        adapter?.addData(data.list ?: return@HttpResultSubscriber)
                    }
                }, requestAfter = {
                    if (!loaded && page > 1) --page
                    smartRefresh.finishRefresh()
                    smartRefresh.finishLoadMore()
                    dismissLoading()
                }))
    }


    private fun searchByKey(keyStr: String) {

    }

    private fun showBottomDialog(item: StdQuestionItemEntity) {
        // The bottom sheet offers only a report entry and a cancel button.
        val builder = MoreDialog.Builder(this)
        builder.addReportItem { goReport(item) }
        builder.cancelButton()
            .build()
            .show()
    }

    private fun goReport(item: StdQuestionItemEntity) {
        "/setting/report_feedback".go(this) {
            // The report screen receives the question's author id, and the block option is hidden.
            withString("user_id", item.authorId)
            withBoolean("hide_block", true)
        }
    }

    /**
     * The font scale is set back to 1 on every call, so the system font size setting does not
     * resize this screen's text.
     */
    override fun getResources(): Resources {
        val configuration = super.getResources().configuration
        //重新设置字体比例
        configuration.fontScale = 1f
        super.getResources().updateConfiguration(configuration, super.getResources().displayMetrics)
        return super.getResources()
    }

    override fun onResume() {
        super.onResume()
        // Redraws every row on return, so entity changes made while the screen was hidden appear.
        adapter?.notifyDataSetChanged()
    }
}

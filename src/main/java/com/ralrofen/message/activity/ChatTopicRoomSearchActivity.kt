/*
 * Searches topic chat rooms by name as the user types and shows the paged results in a refreshable
 * list. Edits to the field go into a state flow that a main-thread coroutine debounces and turns
 * into a page-1 request, while load-more asks for later pages with the remembered query. Each
 * request disposes the previous live subscriber, and its callbacks route into onSuccess or
 * onFailed. Those keep dataList, pageNum, the result-count header and the empty or "no more"
 * footer in step. EventBus join and quit events patch the joined flag of matching rows, and
 * onDestroy cancels the coroutine and the pending request.
 */
package com.ralrofen.message.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ChatRoomTopicListEntity
import com.ralrofen.common.data.entity.SearchChatRoomTopicListEntity
import com.ralrofen.common.event.TopicRoomJoinEvent
import com.ralrofen.common.event.TopicRoomQuitEvent
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.NameInputFilter
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.topicroom.ChatRoomCreateTopicDialog
import com.ralrofen.common.topicroom.CreateChatRoomTipDialog
import com.ralrofen.common.topicroom.ItemTopicAdapter
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.message.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/message/chatTopicRoomSearchActivity")
class ChatTopicRoomSearchActivity : BaseActivity() {

    private val pbSearchLoading by bind<LottieAnimationView>(R.id.pbSearchLoading)
    private val etChatSearch by bind<EditText>(R.id.etChatSearch)
    private val imgChatSearchClear by bind<ImageView>(R.id.imgChatSearchClear)
    private val tvCancelSearchTopic by bind<TextView>(R.id.tvCancelSearchTopic)
    private val tvChatSearchNo by bind<TextView>(R.id.tvChatSearchNo)
    private val ivChatSearchNo by bind<ImageView>(R.id.ivChatSearchNo)
    private val rvChatSearchList by bind<RecyclerView>(R.id.rvChatSearchList)
    private val srlContent by bind<SmartRefreshLayout>(R.id.srl_content_chat_search)
    private lateinit var chatSearchAdapter: ItemTopicAdapter
    private lateinit var searchHttpResultSubscriber: HttpResultSubscriber<SearchChatRoomTopicListEntity>
    private val dataList = arrayListOf<ChatRoomTopicListEntity>()
    /**
     * Last page requested: reset to 1 by each new search, raised by load-more, and lowered again
     * when a later page fails or comes back empty.
     */
    private var pageNum = START_PAGE_NUM
    /**
     * Holds the latest search text; a StateFlow ignores a value equal to the current one, so
     * re-submitting identical text does not trigger another request.
     */
    private val searchStateFlow = MutableStateFlow("")
    /**
     * Query reused by refresh and load-more, so paging keeps following the last debounced search
     * rather than the live field text.
     */
    private var currentSearchName: String = ""
    /**
     * Result-count header; stays hidden until a response reports a total above zero.
     */
    private var tvHeader: TextView? = null
    private var searchJob: Job? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_topic_room_search
    }

    private fun initTvHeader() {
        // A null inflate result leaves the header null and every later header update is skipped; a
        // non-TextView root would throw here.
        tvHeader = UIHelper.inflate(this, R.layout.header_topic_search) as TextView?
        tvHeader?.visible(false)
    }

    override fun initView() {
        EventBusHelper.register(this)
        val header = BaseListRefreshHeader(this)
        val footer = BaseListRefreshFooter(this)
        chatSearchAdapter = ItemTopicAdapter(false)
        rvChatSearchList.adapter = (chatSearchAdapter)
        initTvHeader()
        tvHeader?.let {
            // The header sits at adapter position 0, which is why the event handlers add 1 to a
            // data index.
            chatSearchAdapter.addHeaderView(it)
        }
        rvChatSearchList.layoutManager = LinearLayoutManager(this)
        rvChatSearchList.addLinearItemDecoration(false, 16.dp2Px(), false, true)
        // Load-more stays off until the first response arrives.
        setCanRefreshOrLoadMore(false)
        setRefreshHeaderAndFooter(header, footer)
        srlContent.setOnRefreshLoadMoreListener(defaultOnRefreshLoadMoreListener())
        imgChatSearchClear.click {
            etChatSearch.setText("")
        }
        tvCancelSearchTopic.click {
            finish()
        }
        etChatSearch.filters =
            arrayOf<InputFilter>(LengthInputFilter(20), NameInputFilter())
        etChatSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                return
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                return
            }

            override fun afterTextChanged(s: Editable?) {
                val searchInput = s.toString().trim()
                // Clearing the field hides every result view at once; the empty value still
                // reaches the flow but the filter drops it, so no request is made.
                if (searchInput.isEmpty()) {
                    tvChatSearchNo.visible(false)
                    ivChatSearchNo.visible(false)
                    srlContent.visible(false)
                    imgChatSearchClear.visible(false)
                    pbSearchLoading.visible(false)
                } else {
                    imgChatSearchClear.visible(true)
                }
                // Written on every edit; debounce passes a value on only after it has stayed
                // unchanged for 500 ms.
                searchStateFlow.value = searchInput
            }
        })
        showSoftInput(etChatSearch)
        // An exception thrown inside the collector ends the search coroutine quietly instead of
        // reaching the default handler, and no further debounced searches run after that.
        val coroutineExceptionHandler = CoroutineExceptionHandler { _, _ -> }
        // Debounced search: only the latest input after 500 ms triggers a request
        searchJob = CoroutineScope(Dispatchers.Main + coroutineExceptionHandler).launch {
            searchStateFlow.debounce(500L).filter { it.isNotEmpty() }.collect {
                // Re-reads the field so that a value arriving after the field was emptied starts
                // no request.
                val searchInput = etChatSearch.text.toString().trim()
                if (searchInput.isEmpty()) return@collect
                // Every search from the field starts again at page 1.
                if (currentSearchName != it) {
                    currentSearchName = it
                }
                pageNum = START_PAGE_NUM
                updateNewSearchResult(it)
            }
        }
        // The search key writes the untrimmed text, so trailing spaces make it a distinct value
        // that passes through the same debounce. Returning false leaves the action for the default
        // handling as well.
        etChatSearch.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val searchInput = v.text.toString()
                searchStateFlow.value = searchInput
            }
            // The keyboard is hidden on every editor action, not only on search.
            hideKeyBoard()
            false
        }
        rvChatSearchList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyBoard()
                }
            }
        })
    }


    /**
     * Hides the keyboard only when the input method service is available and active; any error is
     * printed and otherwise ignored.
     */
    fun hideKeyBoard() {
        try {
            val imm =
                getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
            if (imm != null && imm.isActive) {
                imm.hideSoftInputFromWindow(
                    etChatSearch.applicationWindowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Relies on the caller having already reset pageNum to the first page.
     */
    private fun updateNewSearchResult(searchInput: String) {
        httpRequest(pageNum, searchInput)
    }


    private fun defaultOnRefreshLoadMoreListener(): OnRefreshLoadMoreListener {
        return object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Restarts at the first page with the remembered query, keeping the list visible
                // during the request.
                httpRequest(START_PAGE_NUM, currentSearchName, true)
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The counter is raised before the request; a failure or an empty page lowers it
                // back, so the next load-more asks for the same page again.
                pageNum++
                httpRequest(pageNum, currentSearchName, true)
            }
        }
    }

    private fun httpRequest(
        pageNum: Int,
        searchUsername: String,
        isRefreshOrLoadMore: Boolean = false
    ) {
        // Storing the requested page lets later decrements work from it. For example, load-more
        // from page 2 stores 3, and a failure then returns it to 2.
        this.pageNum = pageNum
        // A full new search hides the list behind the spinner; refresh and load-more keep the list
        // on screen.
        if (isRefreshOrLoadMore) {
            pbSearchLoading.visible(false)
        } else {
            srlContent.visible(false)
            pbSearchLoading.visible(true)
        }
        tvChatSearchNo.visible(false)
        ivChatSearchNo.visible(false)
        // Disposing the earlier subscriber keeps a slower, stale response from overwriting the
        // result of a newer query.
        if (this::searchHttpResultSubscriber.isInitialized && !searchHttpResultSubscriber.isDisposed) {
            searchHttpResultSubscriber.dispose()
        }
        searchHttpResultSubscriber =
            HttpResultSubscriber(null, { data ->
                if (etChatSearch.text.isNullOrEmpty()) {
                    tvChatSearchNo.visible(false)
                    ivChatSearchNo.visible(false)
                    srlContent.visible(false)
                    imgChatSearchClear.visible(false)
                    tvHeader?.visible(false)
                } else {
                    setCanRefreshOrLoadMore(true)
                    onSuccess(data.list, pageNum)
                    tvHeader?.visible(data.total > 0)
                    // A total of 1 uses the singular label; 0 also takes that branch, but the
                    // header is hidden then.
                    if(data.total > 1){
                        tvHeader?.text = string(R.string.label_search_results, data.total)
                    } else {
                        tvHeader?.text = string(R.string.label_search_result, data.total)
                    }
                }
            }, {
                setCanRefreshOrLoadMore(true)
                onFailed(pageNum)
            }, {
                pbSearchLoading.visible(false)
            })

        ApiService.api.getChatRoomSearchTopicsList(pageNum, name = searchUsername)
            .compose(RxUtil.ioMain()).subscribe(searchHttpResultSubscriber)

    }

    /**
     * The first page replaces dataList, and any later page is appended to it.
     */
    private fun onSuccess(list: List<ChatRoomTopicListEntity>, pageNum: Int) {
        chatSearchAdapter.removeEmptyView()
        if (pageNum == START_PAGE_NUM) {
            srlContent.finishRefresh()
            // A new first page drops any old "no more" footer before deciding whether a new one is
            // needed.
            chatSearchAdapter.removeAllFooterView()
            dataList.clear()
            dataList.addAll(list)
            if (dataList.isEmpty()) {
                setCanRefreshOrLoadMore(false)
                tvChatSearchNo.visible(true)
                ivChatSearchNo.visible(true)
                srlContent.visible(false)
            } else {
                tvChatSearchNo.visible(false)
                ivChatSearchNo.visible(false)
                srlContent.visible(true)
                // A page with fewer than 20 rows is taken as the last one. For example, 12 results
                // add the footer and disable load-more, while exactly 20 keep load-more on until a
                // following empty page.
                if (list.size < 20) {
                    onLoadNoMore()
                }
            }
        } else {
            srlContent.finishLoadMore()
            if (list.isEmpty()) {
                // An empty later page steps the counter back. For example, page 3 coming back
                // empty leaves pageNum at 2; load-more then stays off until the next search.
                this.pageNum--
                onLoadNoMore()
            }
            dataList.addAll(list)
        }
        // The same dataList instance is handed to the adapter after every change.
        chatSearchAdapter.setList(dataList)
    }

    /**
     * Builds the end-of-results footer containing a highlighted create link and turns load-more
     * off. Tapping the link logs an event, then opens the creation dialog for gold users and a tip
     * dialog for everyone else.
     */
    private fun onLoadNoMore() {
        val tvCreateChatRoom =
            UIHelper.inflate(this, com.ralrofen.common.R.layout.layout_no_more_topic)
                .findViewById<TextView>(com.ralrofen.common.R.id.tvCreateChatRoom)
        // Cleared first so that the spans built below are the only content of the view.
        tvCreateChatRoom.text = ""
        val highlightColor = color(this, com.ralrofen.common.R.color.text_theme)
        tvCreateChatRoom.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.no_more_topic_room_tip0), true)
            addText(string(com.ralrofen.common.R.string.no_more_topic_room_tip_to_create), true) {
                config(highlightColor, true, true) {
                    AnalysisHelper.logEvent("TOPIC_ROOM_CREATE")
                    val user = UserManager.getInstance().user
                    if (user?.isGold == true) {
                        showChatRoomCreateDialog()
                    } else {
                        CreateChatRoomTipDialog(this@ChatTopicRoomSearchActivity).show()
                    }
                }
            }
            addText(string(com.ralrofen.common.R.string.no_more_topic_room_tip2), true)
        }
        // rootView is the top of the inflated footer layout, so the whole layout becomes the
        // footer and not just the text view.
        chatSearchAdapter.setFooterView(tvCreateChatRoom.rootView)
        setCanRefreshOrLoadMore(false)
    }

    private fun showChatRoomCreateDialog() {
        ChatRoomCreateTopicDialog(this) { _ ->
        }.show()
    }

    /**
     * A failed first page empties the list and turns load-more off, while a failed later page
     * keeps the loaded rows and steps the counter back for a retry.
     */
    private fun onFailed(pageNum: Int) {
        if (pageNum == START_PAGE_NUM) {
            srlContent.finishRefresh(false)
            dataList.clear()
            chatSearchAdapter.setList(dataList)
            chatSearchAdapter.removeEmptyView()
            setCanRefreshOrLoadMore(false)
        } else {
            srlContent.finishLoadMore(false)
            this.pageNum--
        }
    }

    private fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        if (srlContent.isRefreshing) {
            srlContent.finishRefresh()
        }
        srlContent.setRefreshHeader(header)
        srlContent.setRefreshFooter(footer)
    }

    /**
     * Refresh is turned off whatever the argument; canDo only switches load-more.
     */
    private fun setCanRefreshOrLoadMore(canDo: Boolean) {
        srlContent.setEnableRefresh(false)
        srlContent.setEnableLoadMore(canDo)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
        // Stops the debounced collector so that no request starts after the activity is gone.
        searchJob?.cancel()
        if (this::searchHttpResultSubscriber.isInitialized && !searchHttpResultSubscriber.isDisposed) {
            searchHttpResultSubscriber.dispose()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomJoinSuccessEvent(event: TopicRoomJoinEvent) {
        // Returns early if an event arrives before the adapter exists.
        if (!this::chatSearchAdapter.isInitialized) return
        val foundIndex =
            chatSearchAdapter.data.indexOfLast { it.roomId == event.roomId }
        if (foundIndex == -1) return
        // Redraws only when the flag actually changes; the quit handler below sets the flag and
        // redraws unconditionally.
        if (chatSearchAdapter.data[foundIndex].joined.not()) {
            chatSearchAdapter.data[foundIndex].joined = true
            chatSearchAdapter.notifyItemChanged(foundIndex + 1)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomQuitEvent(event: TopicRoomQuitEvent) {
        if (!this::chatSearchAdapter.isInitialized) return
        val foundIndex =
            chatSearchAdapter.data.indexOfLast { it.roomId == event.roomId }
        if (foundIndex == -1) return
        chatSearchAdapter.data[foundIndex].joined = false
        chatSearchAdapter.notifyItemChanged(foundIndex + 1)
    }

    companion object {
        const val START_PAGE_NUM = 1
    }
}

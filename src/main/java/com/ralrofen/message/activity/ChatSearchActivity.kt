/*
 * Implements a conversation search screen. Typed text is trimmed and pushed into a state flow,
 * then debounced for 500 ms, and each non-empty value is sent as page one of a paged username
 * search. Only one search subscriber is kept, and each new request disposes the one before it.
 * onSuccess and onFailed then merge pages into dataList and switch the empty label, the list and
 * the refresh/load-more gestures. pageNum is shared by the refresh listener and httpRequest: it is
 * raised before a load-more and lowered again when a page comes back empty or fails. A tap opens a
 * chat or a profile, and a long press deletes the conversation through the API. EventBus events
 * keep unread counts and deletions in sync, so the activity registers in initView and unregisters
 * in onDestroy.
 */
package com.ralrofen.message.activity

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.alibaba.android.arouter.facade.annotation.Route
import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateConversationItemUnReadNumber
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.NameInputFilter
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.R as LibsR
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.isMotionMove
import com.ralrofen.libs.extend.showInputMethod
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.DeleteConversationEvent
import com.ralrofen.message.DeleteConversationFromSearchEvent
import com.ralrofen.message.R
import com.ralrofen.message.adapter.ChatListProviderMultiAdapter
import com.ralrofen.message.adapter.OnConversationItemClickListener
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.msgenum.ConversationClickEnum
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.viewmodel.MessageUsersViewModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registered under a router path so other modules open it by that path instead of by class.
 */
@Route(path = "/message/messageSearch")
class ChatSearchActivity : BaseActivity() {
    /**
     * Views are resolved lazily by id through bind. srlContent wraps the result list and provides
     * pull-to-refresh and load-more.
     */
    private val pbSearchLoading by bind<LottieAnimationView>(
        R.id.pbSearchLoading
    )
    private val etChatSearch by bind<EditText>(
        R.id.etChatSearch
    )
    private val imgChatSearchClear by bind<ImageView>(
        R.id.imgChatSearchClear
    )
    private val tvChatSearchCancel by bind<TextView>(
        R.id.tvChatSearchCancel
    )
    private val llSearchInput by bind<LinearLayout>(
        R.id.llSearchInput
    )
    private val tvChatSearchNo by bind<TextView>(
        R.id.tvChatSearchNo
    )
    private val rvChatSearchList by bind<RecyclerView>(
        R.id.rvChatSearchList
    )
    private val srlContent by bind<SmartRefreshLayout>(
        R.id.srl_content_chat_search
    )
    /**
     * The list the adapter is reset to. For later pages it is first trimmed to rows still in the
     * adapter, and then the new page is appended.
     */
    private val dataList = arrayListOf<ChatUsersListEntity>()
    /**
     * Page numbers start at one. The value is rolled back by one when a later page is empty or
     * fails, so the next load-more asks for the same page again.
     */
    private var pageNum = START_PAGE_NUM
    /**
     * Holds the trimmed query. A StateFlow drops values equal to its current one, so an edit that
     * leaves the trimmed text unchanged (such as adding a trailing space) does not restart the
     * debounce.
     */
    private val searchStateFlow = MutableStateFlow("")
    /**
     * Query of the last debounced search. Refresh and load-more reuse it, not the live contents of
     * the text box.
     */
    private var currentSearchName = ""
    /**
     * Built with the plain NewInstanceFactory, so the view model needs a no-argument constructor.
     */
    private val messageUsersViewModel by viewModels<MessageUsersViewModel> {
        ViewModelProvider.NewInstanceFactory()
    }
    /**
     * Adapter-level click callback. Only the conversation-row type is handled, and every other
     * click type falls into the empty branch.
     */
    private val onConversationItemClickListener = object : OnConversationItemClickListener {
        override fun onItemClick(
            adapter: BaseQuickAdapter<*, *>?,
            view: View,
            position: Int,
            type: ConversationClickEnum
        ) {
            when (type) {
                ConversationClickEnum.CONVERSATION_ITEM -> {
                    conversationItemClickLogic(position)
                }

                else -> {}
            }
        }
    }

    companion object {
        /**
         * A request for this page replaces the result set; any higher page is appended to it.
         */
        const val START_PAGE_NUM = 1
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_chat_search
    }

    private fun doPinUp(position: Int) {
        AnalysisHelper.logEvent("Message_PIN_TOP")
        val conversationEntity = chatSearchAdapter.data[position]
        if (UserManager.instance.user?.isGold != true) {
            goUpgrade(
                "PAYMENT_BANNER_INDEX_MESSAGE",
                conversationEntity.gender,
                conversationEntity.avatar,
                "Message_PIN_TOP"
            )
            return
        }

        ChatApiService.chat_api.chatSetTop(conversationEntity.userId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    { _ ->
                        val index = chatSearchAdapter.data.indexOfFirst { item -> item.userId == conversationEntity.userId }
                        if (index >= 0) {
                            chatSearchAdapter.notifyItemChanged(index)
                        }
                    },
                    { }
                )
            )
    }

    private fun doCancelPinUp(position: Int) {
        AnalysisHelper.logEvent("Message_UNPIN")
        val userId = chatSearchAdapter.data[position].userId
        ChatApiService.chat_api.chatCancelTop(userId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    { _ ->
                        val index = chatSearchAdapter.data.indexOfFirst { item -> item.userId == userId }
                        if (index >= 0) {
                            chatSearchAdapter.notifyItemChanged(index)
                        }
                    },
                    { }
                )
            )
    }

    /**
     * Assigned in initView. It must exist before any text change, click or EventBus delivery,
     * since all of them read it.
     */
    private lateinit var chatSearchAdapter: ChatListProviderMultiAdapter
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    /**
     * The only search in flight. It is kept so the next request can dispose it, which stops an
     * older query's response from reaching onSuccess.
     */
    private var searchHttpResultSubscriber: HttpResultSubscriber<List<ChatUsersListEntity>>? = null
    override fun initView() {
        EventBusHelper.register(this)
        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        chatSearchAdapter = ChatListProviderMultiAdapter(onConversationItemClickListener, true)
        itemLongClick(chatSearchAdapter)
        itemClick(chatSearchAdapter)
        rvChatSearchList.adapter = chatSearchAdapter
        rvChatSearchList.layoutManager = LinearLayoutManager(this)
        // Pull and load-more stay off until a first response arrives, so no gesture can fire with
        // an empty currentSearchName.
        setCanRefreshOrLoadMore(false)
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        srlContent.setOnRefreshLoadMoreListener(defaultOnRefreshLoadMoreListener())
        // The keyboard is hidden before finishing so it does not stay up over the previous screen.
        tvChatSearchCancel.click {
            hiddenInputMethod(this)
            finish()
        }

        // Clearing the text runs the watcher, which hides the list and the clear icon and sets the
        // flow to the empty string.
        imgChatSearchClear.click {
            etChatSearch.setText("")
        }
        etChatSearch.isFocusable = true
        etChatSearch.isFocusableInTouchMode = true
        etChatSearch.requestFocus()
        // Input passes through LengthInputFilter(16) and NameInputFilter before the watcher sees
        // it.
        etChatSearch.filters = arrayOf<InputFilter>(LengthInputFilter(16), NameInputFilter())
        etChatSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                // Old results are cleared whenever the trimmed text changes, so nothing from the
                // previous text shows during the debounce wait.
                val contentStr = editable.toString().trim()
                // Compared with the flow's value, which is the last trimmed text, not the raw text
                // of the previous edit.
                if (contentStr != searchStateFlow.value) {
                    dataList.clear()
                    chatSearchAdapter.setList(dataList)
                }
                // Empty text hides both the no-result label and the list. The collector's filter
                // then ensures no request is sent.
                if (contentStr.isEmpty()) {
                    tvChatSearchNo.visible(false)
                    srlContent.visible(false)
                    imgChatSearchClear.visible(false)
                } else {
                    imgChatSearchClear.visible(true)
                }
                // Typing "a" then "ab" within 500 ms emits only "ab", once the pause ends.
                searchStateFlow.value = contentStr
            }
        })
        // Runs for as long as the activity's lifecycle scope. Each value that survives the
        // debounce becomes currentSearchName and starts a page-one request.
        lifecycleScope.launch {
            // An empty value never reaches the collector, so clearing the box sends no request.
            searchStateFlow.debounce(500).filter { it.isNotEmpty() }.collect {
                currentSearchName = it
                updateNewSearchResult(it)
            }
        }
        // The search key writes the raw, untrimmed text into the flow. If it equals the current
        // value nothing is emitted; otherwise it still waits out the 500 ms debounce. Every editor
        // action hides the keyboard, and returning false leaves the default handling in place.
        etChatSearch.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchStateFlow.value = v.text.toString()
            }
            hiddenInputMethod(this)
            false
        }
        // Posted to the EditText's queue so the keyboard request runs 100 ms after setup instead
        // of inside initView.
        etChatSearch.postDelayed({
            etChatSearch.showInputMethod()
            etChatSearch.requestFocus()
        }, 100)
    }

    private fun setRefreshHeaderAndFooter(
        header: RefreshHeader,
        footer: RefreshFooter,
    ) {
        // Any refresh in progress is finished before the indicators are swapped.
        if (srlContent.isRefreshing) {
            srlContent.finishRefresh()
        }
        srlContent.setRefreshHeader(header)
        srlContent.setRefreshFooter(footer)
    }

    /**
     * Always page one, with the loading animation shown, because isRefreshOrLoadMore defaults to
     * false.
     */
    fun updateNewSearchResult(searchInput: String) {
        httpRequest(START_PAGE_NUM, searchInput)
    }

    private fun itemClick(adapter: ChatListProviderMultiAdapter) {
        // A plain row tap and the adapter's own conversation callback both lead to
        // conversationItemClickLogic.
        adapter.setOnItemClickListener { _, _, position ->
            conversationItemClickLogic(position)
        }
    }

    private fun conversationItemClickLogic(position: Int) {
        AnalysisHelper.logEvent("Messages_List_Type")
        val findItem = chatSearchAdapter.data[position]
        // The unread count is cleared locally and the row is rebound before navigating.
        findItem.newMessageCnt = 0
        chatSearchAdapter.setData(position, findItem)
        // Both realChat != 1 and a positive matchedExpiredTime are also required. The early return
        // skips the reaction reset below.
        if (findItem.realChat != 1 && findItem.matchedExpired() && findItem.matchedExpiredTime > 0) { // 匹配已过期的会话跳转到资料页
            goProfile(userId = findItem.userId, pageFrom = "Message")
            return
        } else {
            // The row is serialized as JSON under chat_user_item_data_key. If the adapter holds no
            // data, an empty entity is sent instead.
            go("/message/messageChat", this) {
                withString(
                    "chat_user_item_data_key",
                    if (chatSearchAdapter.data.isNotEmpty()) {
                        JsonUtil.toJson(chatSearchAdapter.getItem(position))
                    } else {
                        JsonUtil.toJson(ChatUsersListEntity())
                    }
                )
                withString("chat_user_open_from", "Message_List")
            }
        }
        // Only reached on the chat path.
        messageUsersViewModel.updateConversationReactionByRoomId(findItem.roomId, 0)
    }

    private fun itemLongClick(adapter: ChatListProviderMultiAdapter) {
        // Positions past the data size are consumed without a dialog. Both branches return true,
        // so a long press never also triggers the click.
        adapter.setOnItemLongClickListener { adapter, _, position ->
            if (position >= adapter.data.size) {
                true
            } else {
                conversationItemLongClickListener(adapter, position)
                true
            }
        }
    }

    /**
     * The position is captured when the dialog is built and used after the server replies. An
     * empty userId is sent to the API as 0.
     */
    private fun conversationItemLongClickListener(adapter: BaseQuickAdapter<*, *>, position: Int) {
        CustomAlertDialog(
            this,
            title = getString(R.string.message_delete_conversation),
            rightText = getString(com.ralrofen.common.R.string.label_continue).uppercase(Locale.ROOT),
            leftText = getString(LibsR.string.label_CANCEL),
            leftAction = {},
            rightAction = {
                val userId = (adapter.getItem(position) as ChatUsersListEntity).userId
                ChatApiService.chat_api.deleteConversation(if (userId.isNotEmpty()) userId.toInt() else 0)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(
                        HttpResultSubscriber(
                            this,
                            { _ ->
                                EventBusHelper.post(DeleteConversationFromSearchEvent(userId))
                                // The row leaves the list only on success. If this was the last
                                // row, the screen switches to the no-result state.
                                adapter.removeAt(position)
                                if (adapter.data.isEmpty()) {
                                    setCanRefreshOrLoadMore(false)
                                    tvChatSearchNo.visible(true)
                                    srlContent.visible(false)
                                }
                            },
                            {
                                LogUtils.eTag(this::class.java.name, it.message)
                            },
                            {}
                        )
                    )
            }
        ).show()
    }

    /**
     * Refresh and load-more are always enabled or disabled together.
     */
    private fun setCanRefreshOrLoadMore(canDo: Boolean) {
        srlContent.setEnableRefresh(canDo)
        srlContent.setEnableLoadMore(canDo)
    }

    private fun defaultOnRefreshLoadMoreListener() = object : OnRefreshLoadMoreListener {
        override fun onRefresh(refreshLayout: RefreshLayout) {
            // Refresh reruns the last debounced query, not the current text.
            httpRequest(START_PAGE_NUM, currentSearchName, true)
        }
        override fun onLoadMore(refreshLayout: RefreshLayout) {
            // Raised first, for example from 2 to 3, then httpRequest stores 3 again. onSuccess or
            // onFailed lowers it back if page 3 is empty or fails.
            pageNum++
            httpRequest(pageNum, currentSearchName, true)
        }
    }

    /**
     * Stores the page, and shows the loading animation only for typed searches, since refresh and
     * load-more have their own indicators. It then disposes the previous search before subscribing
     * the new one.
     */
    private fun httpRequest(pageNum: Int, searchUsername: String, isRefreshOrLoadMore: Boolean = false) {
        LogUtils.eTag("doAfterTextChanged:", "searchUsername:" + searchUsername + "--------")
        this@ChatSearchActivity.pageNum = pageNum
        if (isRefreshOrLoadMore) {
            pbSearchLoading.visible(false)
        } else {
            pbSearchLoading.visible(true)
        }
        tvChatSearchNo.visible(false)
        if (searchHttpResultSubscriber != null && !searchHttpResultSubscriber!!.isDisposed) {
            searchHttpResultSubscriber!!.dispose()
        }
        val subscriber = HttpResultSubscriber<List<ChatUsersListEntity>>(this, {
            // The live box is checked when the response lands. If the user cleared it meanwhile,
            // the result is dropped and the list is hidden.
            if (etChatSearch.text == null || etChatSearch.text.isEmpty()) {
                tvChatSearchNo.visible(false)
                srlContent.visible(false)
                imgChatSearchClear.visible(false)
            } else {
                setCanRefreshOrLoadMore(true)
                onSuccess(it, pageNum)
            }
        }, {
            // Gestures are re-enabled so the user can retry by pulling.
            setCanRefreshOrLoadMore(true)
            onFailed(pageNum)
        }, {
            // The third callback hides the loading animation.
            pbSearchLoading.visible(false)
        })
        searchHttpResultSubscriber = subscriber
        ChatApiService.chat_api.chatUsersSearch(pageNum, username = searchUsername)
            .compose(RxUtil.ioMain())
            .subscribe(subscriber)
    }

    /**
     * Page one replaces the data. For example, zero rows on page one shows the no-result label and
     * turns gestures off.
     */
    private fun onSuccess(list: List<ChatUsersListEntity>, pageNum: Int) {
        chatSearchAdapter.removeEmptyView()
        if (pageNum == START_PAGE_NUM) {
            srlContent.finishRefresh()
            dataList.clear()
            dataList.addAll(list)
            if (dataList.isEmpty()) {
                setCanRefreshOrLoadMore(false)
                tvChatSearchNo.visible(true)
                srlContent.visible(false)
            } else {
                tvChatSearchNo.visible(false)
                srlContent.visible(true)
            }
        } else {
            srlContent.finishLoadMore()
            if (list.isEmpty()) {
                // An empty later page rolls pageNum back, for example from 3 to 2, so the next
                // load-more asks for page 3 again.
                this@ChatSearchActivity.pageNum--
            }
            // Keeps only rows still present in the adapter, so conversations deleted from the
            // shown list are not re-added when the page is appended.
            dataList.retainAll(chatSearchAdapter.data.toSet())
            dataList.addAll(list)
        }
        chatSearchAdapter.setList(dataList)
    }

    private fun onFailed(pageNum: Int) {
        // A failed first page clears the list and turns off the gestures that the failure callback
        // had just enabled.
        if (pageNum == START_PAGE_NUM) {
            srlContent.finishRefresh(false)
            dataList.clear()
            chatSearchAdapter.setList(dataList)
            chatSearchAdapter.removeEmptyView()
            setCanRefreshOrLoadMore(false)
        } else {
            srlContent.finishLoadMore(false)
            // A failed later page leaves the shown rows as they are and undoes the increment from
            // onLoadMore.
            this@ChatSearchActivity.pageNum--
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateConversationItemUnReadNumber(event: UpdateConversationItemUnReadNumber) {
        // Events from the three offline-push origins are delayed by 1500 ms before the unread
        // count is cleaned. Every other origin cleans it at once on the main thread.
        if (event.openFrom != "Offline_Push" && event.openFrom != "Offline_Push_bubble_out_app" && event.openFrom != "Offline_Push_bubble") {
            messageUsersViewModel.cleanUpUnReadCount(event.userId)
        } else {
            LifecycleHandler(this).postDelayed({
                messageUsersViewModel.cleanUpUnReadCount(event.userId)
            }, 1500L)
        }
    }

    /**
     * A move gesture outside the input bar hides the keyboard after 100 ms. Exceptions are only
     * logged, and the event is always passed on to super.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        try {
            if (isMotionMove(ev)) {
                if (needHideInput(llSearchInput, ev)) {
                    LifecycleHandler(this).postDelayed({
                        hiddenInputMethod(this)
                    }, 100)
                }
            }
        } catch (e: Exception) {
            LogUtils.eTag(this::class.java.name, e.message)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * 是否需要隐藏输入框
     */
    /* 取视图在窗口中的左上角坐标，加上宽高得到右下角 */
    private fun needHideInput(v: View?, event: MotionEvent): Boolean {
        // A null view gives false. Points on the edge count as outside: for a bar with top 100 and
        // height 56, y = 156 returns true.
        var flag = false
        if (v != null) {
            val location = intArrayOf(0, 0)
            v.getLocationInWindow(location)
            val left = location[0]
            val top = location[1]
            val bottom = top + v.height
            val right = left + v.width
            if (event.x <= left || event.x >= right || event.y <= top || event.y >= bottom) { // 点击输入框范围外
                flag = true
            }
        }
        return flag
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in initView, so no events arrive after destruction.
        EventBusHelper.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun deleteConversation(event: DeleteConversationEvent) {
        // Removes every row whose userId equals profileId, then redraws the whole list. If nothing
        // is left, it shows the no-result state.
        chatSearchAdapter.data.removeIf {
            it.userId == event.profileId
        }
        if (chatSearchAdapter.data.isEmpty()) {
            setCanRefreshOrLoadMore(false)
            tvChatSearchNo.visible(true)
            srlContent.visible(false)
        }
        chatSearchAdapter.notifyDataSetChanged()
    }
}

/*
 * Lets a user pick people to invite, either to a topic chatroom or to a companion event, depending
 * on a boolean argument. The base list pages through chat users for the room, while a second,
 * debounced search path pages through server search results. Both feed the same InviteUserAdapter.
 * Every successful invite flips the user's invitedRoom flag in whichever loaded list holds them
 * and records the user in hasInviterDataList. Later pages, searches and the return to the
 * unsearched list re-apply that flag from there, so it survives reloads.
 */
package com.ralrofen.message.fragment

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ChatRoomInviteInfo
import com.ralrofen.common.data.entity.SendInviteEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.R
import com.ralrofen.message.adapter.InviteUserAdapter
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.net.ChatApiService
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import ok.WsManager
import java.util.UUID

/**
 * The paging, empty view and data list for the unsearched list come from BaseListFragment. The
 * search list is paged by hand through the inviteSearch helpers below.
 */
class ChatRoomTopicInviteFragment : BaseListFragment<ChatUsersListEntity>() {
    private val llSearchInput: LinearLayout by bind(R.id.llSearchInput)
    private val etChatSearch: EditText by bind(R.id.etChatSearch)
    private val imgChatSearchClear: ImageView by bind(R.id.imgChatSearchClear)
    private val llChatSearchNo: LinearLayout by bind(R.id.llChatSearchNo)
    private val tvChatSearchNo: TextView by bind(R.id.tvChatSearchNo)
    private val pbSearchLoading: LottieAnimationView by bind(R.id.pbSearchLoading)
    private val rvChatSearchList: RecyclerView by bind(R.id.rvChatSearchList)
    private val srlContentInvite: SmartRefreshLayout by bind(R.id.srl_content_chat_search)
    private val clInviteSearch: ConstraintLayout by bind(R.id.clInviteSearch)
    private val tvInviteTitle: TextView by bind(R.id.tvInviteTitle)
    /**
     * This field is reassigned for every search request, so it only ever refers to the most recent
     * one.
     */
    private lateinit var searchHttpResultSubscriber: HttpResultSubscriber<List<ChatUsersListEntity>>
    /**
     * When true, invites go through the companion API instead of a websocket chat message.
     */
    private var isCompanion = false
    private var chatSearchAdapter = InviteUserAdapter()
    /**
     * Search results accumulated across pages. It is cleared when page one of a search arrives.
     */
    private var inviterSearchDataList: ArrayList<ChatUsersListEntity> = arrayListOf()
    /**
     * Starts empty. The collector in launchSearch filters blank values, so this initial value
     * never triggers a request.
     */
    private val searchStateFlow = MutableStateFlow("")
    private var searchWording = ""
    /**
     * It is rolled back by one when a load-more returns nothing or fails, so the next load-more
     * asks for the same page again.
     */
    private var inviterSearchPageNum = CHAT_INVITE_SEARCH_START_PAGE_NUM
    private var groupRoomTitle = ""
    private var groupRoomId = ""
    private var groupDescription = ""
    private var groupOwnerId = ""
    private var groupCoverId = ""
    private var companionId = ""
    /**
     * Every user invited during this screen's life. A user can be added once per matching list, so
     * readers first keep one entry per userId.
     */
    private var hasInviterDataList: ArrayList<ChatUsersListEntity> = arrayListOf()
    /**
     * A snapshot of the first unsearched page after filtering. It is restored when the search box
     * is cleared.
     */
    private var allInviterDataList: ArrayList<ChatUsersListEntity> = arrayListOf()

    override fun getLayoutResId() = R.layout.fragment_chat_room_invite

    fun getLayoutInput() = llSearchInput

    override fun createAdapter() = chatSearchAdapter

    /**
     * Arguments must be read before launchSearch and the adapter setup, because the adapter
     * callbacks and every request use groupRoomId and isCompanion.
     */
    override fun initListView() {
        groupRoomId = arguments?.getString("CHAT_ROOM_GROUP_ID").orEmpty()
        groupRoomTitle = arguments?.getString("CHAT_ROOM_GROUP_TITLE").orEmpty()
        groupDescription = arguments?.getString("CHAT_ROOM_TOPIC_DESCRIPTION").orEmpty()
        groupOwnerId = arguments?.getString("CHAT_ROOM_TOPIC_OWNER_ID").orEmpty()
        groupCoverId = arguments?.getString("CHAT_ROOM_TOPIC_COVER_ID").orEmpty()
        isCompanion = arguments?.getBoolean("COMPANION_IS_INVITE_TYPE") ?: false
        chatSearchAdapter.setAdapterIsCompanion(isCompanion)
        chatSearchAdapter.setAdapterGroupRoomId(groupRoomId)
        companionId = arguments?.getString("COMPANION_ID_INVITE").orEmpty()
        val inviteTitle = arguments?.getString("CHAT_INVITE_TITLE").orEmpty()
        if (inviteTitle.isNotEmpty()) {
            tvInviteTitle.text = inviteTitle
        }
        // For events, the "no results" text is adjusted by plain text replacement of its existing
        // wording.
        if (isCompanion) {
            tvChatSearchNo.text = tvChatSearchNo.text.toString().replace("Topic Chatroom", "Event", false)
        }
        // This starts collecting searchStateFlow on lifecycleScope, so later text changes are
        // turned into requests.
        launchSearch()
        chatSearchAdapter.setInviteCallback {
            if (isCompanion) {
                companionInvite(it)
            } else {
                sendTopicMsg(it)
            }
        }
        // Each edit pushes the text into the debounced flow and at once switches which container
        // is visible. The search list stays hidden until results arrive.
        etChatSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                searchWording = s.toString()
                searchStateFlow.tryEmit(searchWording)
                // A whitespace-only query counts as empty. It restores the base list and does not
                // search, because the flow filter drops blank values.
                if (searchWording.trim().isEmpty()) {
                    clInviteSearch.visible(false)
                    imgChatSearchClear.visible(false)
                    srlContent.visible()
                    // This re-applies invites made during a search to the cached first page before
                    // showing it again.
                    emptyNameReduction()
                } else {
                    clInviteSearch.visible(true)
                    srlContentInvite.visible(false)
                    imgChatSearchClear.visible(true)
                    srlContent.visible(false)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
        imgChatSearchClear.click {
            etChatSearch.setText("")
        }
        rvChatSearchList.adapter = chatSearchAdapter
        rvChatSearchList.layoutManager = LinearLayoutManager(context)
        // Refresh is always off for the search list. Load-more is enabled only after a search
        // response for the current query.
        setSearchInviteListCanRefreshOrLoadMore(false)
        srlContentInvite.setOnRefreshLoadMoreListener(inviteSearchOnRefreshLoadMoreListener())
        context?.let {
            srlContentInvite.setRefreshFooter(BaseListRefreshFooter(it))
        }
        etChatSearch.setOnEditorActionListener { view, i, _ ->
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                // The value is set directly, not through the debounce. StateFlow ignores a value
                // equal to the current one, so pressing search on unchanged text sends no new
                // request.
                searchStateFlow.value = view.text.toString()
            }
            hiddenInputMethod()
            // Returning false leaves the editor action unconsumed after the keyboard is hidden.
            false
        }
    }

    /**
     * This is a nested scan, so its cost is the size of allInviterDataList times the size of
     * hasInviterDataList. The rebuilt list replaces whatever the shared adapter is showing.
     */
    private fun emptyNameReduction() {
        allInviterDataList.forEachIndexed { index, allItem ->
            hasInviterDataList.forEachIndexed { index1, hasItem ->
                if (hasItem.userId == allItem.userId) {
                    // Only invitedRoom is copied from the invited record. The other fields of the
                    // cached entry keep the values from the original page load.
                    allInviterDataList[index].invitedRoom = hasItem.invitedRoom
                }
            }
        }
        chatSearchAdapter.setList(allInviterDataList)
    }

    /**
     * The event is logged before the check, so it is recorded even when the socket is down. In
     * that case no message is sent and nothing is marked.
     */
    private fun sendTopicMsg(chatUserEntity: ChatUsersListEntity) {
        AnalysisHelper.logEvent("TOPIC_ROOM_INVITE")
        WsManager.getDefault()?.run {
            if (this.isWsConnected) {
                sendInviteTopicWs(chatUserEntity)
            }
        }
    }

    private fun sendInviteTopicWs(chatUserEntity: ChatUsersListEntity) {
        // This gives each invite message a unique client id with an "android-" prefix.
        val id = "android-${UUID.randomUUID()}"
        val content = "Come and join me in the topic chatroom \"$groupRoomTitle\"."
        val chatRoomInviteInfo = ChatRoomInviteInfo(groupRoomId, groupRoomTitle, groupDescription, groupOwnerId, groupCoverId)
        val sendInviteEntity =
            SendInviteEntity(
                MessageTypeEnum.SAY.value,
                chatUserEntity.userId,
                content,
                id,
                JsonUtil.toJson(chatRoomInviteInfo),
                MessageTypeIdEnum.MESSAGE_TYPE_CHAT_ROOM_INVITE.value,
            )
        // Rows are marked invited only when sendMessage reports success. A failed send leaves both
        // lists untouched.
        if (WsManager.getDefault().sendMessage(JsonUtil.toJson(sendInviteEntity))) {
            dataList.forEachIndexed { index, item ->
                if (item.userId == chatUserEntity.userId) {
                    dataList[index].invitedRoom = 1
                    // The key is the room id followed by the user id. The last argument is seven
                    // days in milliseconds: 7×24×60×60×1000 = 604,800,000.
                    SharedPreferenceUtil.putWithSaveTime("key_topic_invite_action_" + groupRoomId + chatUserEntity.userId, true, 7 * 24 * 60 * 60 * 1000L)
                    adapter.notifyItemChanged(index)
                    // Adding here and again in the search loop below can store the same user
                    // twice. The userId sets in the readers collapse those duplicates.
                    hasInviterDataList.add(chatUserEntity)
                }
            }
            inviterSearchDataList.forEachIndexed { index, item ->
                if (item.userId == chatUserEntity.userId) {
                    inviterSearchDataList[index].invitedRoom = 1
                    chatSearchAdapter.notifyItemChanged(index)
                    hasInviterDataList.add(chatUserEntity)
                }
            }
        }
    }

    /**
     * The invite is sent only when the server reports result true. Any other outcome either opens
     * the upgrade flow or shows the server's message.
     */
    private fun checkCanChat(chatUserEntity: ChatUsersListEntity, accountId: Int, inviterId: Int) {
        ChatApiService.chat_api
            .canChat(accountId, inviterId)
            .compose(RxUtil.newMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    onSuc = {
                        if (it.result) {
                            sendInviteTopicWs(chatUserEntity)
                        }
                    },
                    onFail = {
                        if (it.code == ErrorCode.ERROR_IM_CAN_NOT_SEND.code) {
                            // The avatar is passed on only when the profile is not hidden, the
                            // user has not blocked the viewer and status is not 3, 4 or 5.
                            // Otherwise an empty URL is passed.
                            val url = if (chatUserEntity.isHideProfile == false &&
                                chatUserEntity.blockedMe != 1 &&
                                chatUserEntity.status !in listOf(3,4,5)) chatUserEntity.avatar else ""
                            goUpgrade("PAYMENT_BANNER_INDEX_MESSAGE", chatUserEntity.gender, url, "CHAT_ROOM_INVITE_PAY")
                            // The isAdded check keeps requireActivity from throwing if the
                            // response arrives after the fragment is detached.
                            if (isAdded) {
                                requireActivity().finish()
                            }
                        } else {
                            ToastUtils.textToast(it.message)
                        }
                    },
                ),
            )
    }

    /**
     * This mirrors the marking done by sendInviteTopicWs, but success is decided by the HTTP
     * response and no preference entry is written. Only onSuc is supplied.
     */
    private fun companionInvite(item: ChatUsersListEntity) {
        ApiService.api.companionInvite(companionId, item.userId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    onSuc = {
                        dataList.forEachIndexed { index, data ->
                            if (data.userId == item.userId) {
                                dataList[index].invitedRoom = 1
                                adapter.notifyItemChanged(index)
                                hasInviterDataList.add(item)
                            }
                        }
                        inviterSearchDataList.forEachIndexed { index, data ->
                            if (data.userId == item.userId) {
                                inviterSearchDataList[index].invitedRoom = 1
                                chatSearchAdapter.notifyItemChanged(index)
                                hasInviterDataList.add(item)
                            }
                        }
                    },
                ),
            )
    }

    /**
     * Page requests for the unsearched list use the base class's pageNum and are scoped to this
     * room.
     */
    override fun createRequest() = ChatApiService.chat_api
        .chatUsers(pageNum, groupRoomId = groupRoomId)

    override fun createEmptyView(): View {
        val emptyView = UIHelper.inflate(context, com.ralrofen.common.R.layout.layout_topic_invite_empty_view)
        customEmptyView(emptyView)
        return emptyView
    }

    /**
     * This runs on every unsearched page. It marks users already invited, drops users who cannot
     * be invited, and then hands the result to the base class.
     */
    override fun processData(data: List<ChatUsersListEntity>): List<ChatUsersListEntity> {
        val resultList = data.toMutableList()
        // 清除手动刷新列表重复数据
        val infoHashSet = HashSet<String>()
        // The filter keeps the first entry for each userId, because HashSet.add returns false for
        // ids it has already seen.
        val info = hasInviterDataList.filter { infoHashSet.add(it.userId) }
        // The find predicate always returns false, so find walks the whole list and marks every
        // row with a matching id. It never stops at the first match.
        info.forEachIndexed { index, chatHasInviterItem ->
            resultList.find { item ->
                if (chatHasInviterItem.userId == item.userId) {
                    item.invitedRoom = 1
                }
                false
            }
        }
        // Removal is collected first and applied afterwards, so the list is never changed while it
        // is being iterated.
        val needRemoveItems = mutableListOf<ChatUsersListEntity>()
        resultList.forEach {
            if (isSupport(it.username) ||
                it.blocked == 1 ||
                it.blockedMe == 1 ||
                it.status != 1 ||
                it.isTeamChannel) {
                needRemoveItems.add(it)
            }
        }
        resultList.removeAll(needRemoveItems)
        // Only the first page of an unsearched load is cached. Load-more pages and searched loads
        // leave allInviterDataList untouched.
        if (pageNum == 1 && searchWording.isEmpty()) {
            allInviterDataList.clear()
            allInviterDataList.addAll(resultList)
        }
        return super.processData(resultList)
    }

    /**
     * The match ignores case. For example, "SUPPORT" and "live support" both match, but "Support1"
     * does not.
     */
    fun isSupport(username: String) = username.equals("support", true) ||
            username.equals("LiveSupport", true) ||
            username.equals("Live Support", true)


    private fun launchSearch() {
        lifecycleScope.launch {
            // A query goes out only after 500 ms without a newer value. Blank values are dropped,
            // so clearing the box never sends a request.
            searchStateFlow
                .debounce(500L)
                .filter { it.isNotBlank() }
                .collect { updateNewSearchResult(it) }
        }
    }

    /**
     * Refresh is forced off in every case. The flag only controls load-more.
     */
    private fun setSearchInviteListCanRefreshOrLoadMore(canRefreshOrLoadMore: Boolean) {
        srlContentInvite.setEnableRefresh(false)
        srlContentInvite.setEnableLoadMore(canRefreshOrLoadMore)
    }

    private fun updateNewSearchResult(searchContent: String?) {
        httpInviteSearchRequest(CHAT_INVITE_SEARCH_START_PAGE_NUM, searchContent)
    }

    private fun inviteSearchOnRefreshLoadMoreListener(): OnRefreshLoadMoreListener {
        return object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                inviterSearchPageNum = CHAT_INVITE_SEARCH_START_PAGE_NUM
                httpInviteSearchRequest(inviterSearchPageNum, searchWording, true)
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // For example, going from page 2 to 3 happens here. If page 3 comes back empty,
                // onInviteSearchSuccess sets the page back to 2.
                inviterSearchPageNum++
                httpInviteSearchRequest(inviterSearchPageNum, searchWording, true)
            }
        }
    }

    /**
     * The spinner is shown only for a new query. Paging relies on the refresh layout's own footer
     * instead.
     */
    private fun httpInviteSearchRequest(pageNumForSearch: Int, searchUsername: String?, isRefreshOrLoadMore: Boolean = false) {
        inviterSearchPageNum = pageNumForSearch
        if (isRefreshOrLoadMore) pbSearchLoading.visible(false) else pbSearchLoading.visible(true)
        llChatSearchNo.visible(false)
        searchHttpResultSubscriber =
            HttpResultSubscriber(
                this,
                onSuc = {
                    if (etChatSearch.text.isNullOrEmpty()) {
                        llChatSearchNo.visible(false)
                        imgChatSearchClear.visible(false)
                        srlContentInvite.visible(false)
                        srlContent.visible(true)
                    } else if (searchUsername == searchWording) {
                        setSearchInviteListCanRefreshOrLoadMore(true)
                        onInviteSearchSuccess(it, pageNumForSearch)
                    }
                },
                onFail = {
                    if (searchUsername == searchWording) {
                        setSearchInviteListCanRefreshOrLoadMore(true)
                        onInviteSearchFailed(pageNumForSearch)
                    }
                },
                onEnd = {
                    pbSearchLoading.visible(false)
                },
            )
        // The request sends searchUsername, the query captured when it was made, not the live
        // searchWording.
        val flowable =
            ChatApiService.chat_api
                .chatUsersRoomSearch(pageNumForSearch, searchWording = searchUsername, groupRoomId = groupRoomId)
                .compose(RxUtil.ioMain())
        flowable.subscribe(searchHttpResultSubscriber)
    }

    /**
     * Page one replaces the results and chooses between the list and the "no results" view. Later
     * pages append. Then invited flags and removal filters are applied to the whole accumulated
     * list.
     */
    private fun onInviteSearchSuccess(data: List<ChatUsersListEntity>, pageNumForSearch: Int) {
        chatSearchAdapter.removeEmptyView()
        // An empty page one turns load-more off and shows the "no results" view in place of the
        // list.
        if (pageNumForSearch == CHAT_INVITE_SEARCH_START_PAGE_NUM) {
            srlContentInvite.finishRefresh()
            inviterSearchDataList.clear()
            inviterSearchDataList.addAll(data)
            if (inviterSearchDataList.isEmpty()) {
                setSearchInviteListCanRefreshOrLoadMore(false)
                llChatSearchNo.visible(true)
                srlContentInvite.visible(false)
            } else {
                llChatSearchNo.visible(false)
                srlContentInvite.visible(true)
            }
        } else {
            run {
                srlContentInvite.finishLoadMore()
                if (data.isEmpty()) {
                    // The page counter is rolled back but the empty page is still appended, which
                    // adds nothing.
                    inviterSearchPageNum--
                }
                inviterSearchDataList.addAll(data)
            }
        }
        // 清除手动刷新列表重复数据
        val infoHashSet = HashSet<String>()
        val info = hasInviterDataList.filter { infoHashSet.add(it.userId) }
        // This uses the same mark-by-id pass as processData, but over every loaded search page.
        info.forEachIndexed { index, chatHasInviterItem ->
            inviterSearchDataList.find { item ->
                if (chatHasInviterItem.userId == item.userId) {
                    item.invitedRoom = 1
                }
                false
            }
        }
        val needRemoveItems = mutableListOf<ChatUsersListEntity>()
        inviterSearchDataList.forEach {
            if (isSupport(it.username) ||
                    it.blocked == 1 ||
                    it.blockedMe == 1 ||
                    it.status != 1 ||
                    it.isTeamChannel) {
                needRemoveItems.add(it)
            }
        }
        // The filters match processData, so excluded users are dropped from search results in the
        // same way as from the base list.
        inviterSearchDataList.removeAll(needRemoveItems)
        chatSearchAdapter.setList(inviterSearchDataList)
    }

    /**
     * A page-one failure empties the search results and disables load-more. A later-page failure
     * only rolls back the page counter.
     */
    private fun onInviteSearchFailed(pageNumForSearch: Int) {
        if (pageNumForSearch == CHAT_INVITE_SEARCH_START_PAGE_NUM) {
            run {
                srlContent.finishRefresh(false)
                inviterSearchDataList.clear()
                chatSearchAdapter.setList(inviterSearchDataList)
                chatSearchAdapter.removeEmptyView()
                setSearchInviteListCanRefreshOrLoadMore(false)
            }
        } else {
            srlContentInvite.finishLoadMore(false)
            inviterSearchPageNum--
        }
    }

    companion object {
        /**
         * Search paging starts at one. onInviteSearchSuccess and onInviteSearchFailed compare
         * against this value to tell a new query from a load-more.
         */
        const val CHAT_INVITE_SEARCH_START_PAGE_NUM = 1
    }
}

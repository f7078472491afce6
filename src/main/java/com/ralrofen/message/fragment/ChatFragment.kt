/*
 * Control runs from the activity-shared chatUsersListItem: each value goes through
 * setConversation, which first asks the server for the row when the room id is unknown (the answer
 * is written back to the same LiveData), and then through onConversationReady, which observes the
 * room's stored rows and asks for the first history page. Every change to the store rebuilds
 * chatDataList and the adapter, so sends, socket answers and history pages only write to the
 * store, keyed by localId or messageId. The fields extraUserData, chatDataList and isRequesting
 * are shared by the helpers through IChatFragmentMerge.
 */
package com.ralrofen.message.fragment

import android.Manifest
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.SendMessageEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.EditPrivateNotesDialog
import com.ralrofen.common.event.CancelChatBackgroundEvent
import com.ralrofen.common.event.SetChatBackgroundEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.picker.MediaPicker
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.ChatNoMessageUserTipsView
import com.ralrofen.message.R
import com.ralrofen.message.SurveyUserOriginManager
import com.ralrofen.message.adapter.ConversationProviderMultiAdapter
import com.ralrofen.message.db.Conversation
import com.ralrofen.message.db.MessageUtil
import com.ralrofen.message.dialog.TeamChannelManageDialog
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.entity.CommonMessageResponseEntity
import com.ralrofen.message.entity.MessageReplyCacheEntity
import com.ralrofen.message.entity.ReactionInfo
import com.ralrofen.message.entity.ReplyInfo
import com.ralrofen.message.fragment.merge.ChatFragmentHandlerImpl
import com.ralrofen.message.fragment.merge.ChatFragmentViewHub
import com.ralrofen.message.fragment.merge.ConversationAdapterHelper
import com.ralrofen.message.fragment.merge.ConversationMessageHelper
import com.ralrofen.message.fragment.merge.IChatFragmentMerge
import com.ralrofen.message.fragment.merge.WinkEntryAction
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.viewmodel.ChatUsersListViewModel
import com.ralrofen.message.viewmodel.MessageConversationModel
import com.ralrofen.message.viewmodel.MessageUsersViewModel
import com.ralrofen.message.viewmodel.SendMessageStickerModel
import ok.WsManager
import ok.listener.WsStatusListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.util.UUID

/**
 * The one-to-one chat with the partner of [ChatUsersListViewModel.chatUsersListItem] (set by
 * ChatActivity). The messages shown are the ones stored on the device for the conversation's
 * room; the server's history pages fill the store, messages arriving over the chat socket are
 * added to it, and a message sent from here is stored as "sending" until the socket's answer
 * (same localId) marks it sent, or failed when it could not go out.
 */
class ChatFragment : BaseFragment(), IChatFragmentMerge {

    companion object {
        /**
         * Used both as the request's "offset" and as the test for more pages: a full page of 50
         * rows means another may follow, while 49 or fewer ends paging.
         */
        private const val HISTORY_PAGE_SIZE = 50

        /**
         * The opening page is kept in the arguments under the key "chat_user_open_from".
         */
        fun newInstance(openFromPage: String): ChatFragment = ChatFragment().apply {
            arguments = bundleOf("chat_user_open_from" to openFromPage)
        }
    }

    /**
     * Scoped to this fragment; every stored-message read and write here goes through it, and it is
     * exposed to the helpers as viewModel.
     */
    val messageConversationViewModel: MessageConversationModel by viewModels()
    /**
     * Shared with the activity: its chatUsersListItem drives setConversation, and loadConversation
     * writes the server's row back into it.
     */
    private val chatUsersListViewModel: ChatUsersListViewModel by activityViewModels()
    /**
     * Used for the conversation-list side of this chat: clearing its unread count and keeping its
     * draft.
     */
    private val messageUsersViewModel: MessageUsersViewModel by viewModels()
    /** What the sticker panel (a child MessageStickerFragment) picks. */
    private val sendMessageStickerModel: SendMessageStickerModel by viewModels()

    /**
     * Replaced whenever the partner changes (setConversation), so code holding it must read this
     * field again rather than keep an old instance.
     */
    lateinit var adapter: ConversationProviderMultiAdapter
    /**
     * Needs handlerImpl, so it is built in initView after it and makes each new adapter.
     */
    private lateinit var adapterHelper: ConversationAdapterHelper
    /** The partner the rows of [adapter] were made for (they show the partner's name). */
    private var adapterUserId = ""
    private lateinit var rvList: RecyclerView
    private lateinit var etInput: EditText
    private lateinit var tvBlockedTip: TextView
    private lateinit var ivChatBackground: ImageView
    private lateinit var layoutSticker: View
    private lateinit var tvSurveyEntry: TextView
    private lateinit var noMessageUserTips: ChatNoMessageUserTipsView
    /**
     * Hidden until the conversation is the team channel.
     */
    private var teamChannelManage: View? = null
    /**
     * Made on the first conversation only, so a second one only changes its text instead of adding
     * another centre view.
     */
    private var tvTitle: TextView? = null

    /** The input bar; taps outside it close the keyboard (ChatActivity). */
    var layoutInput: View? = null
        private set

    /**
     * Built in initView from the fragment's views; reading it earlier throws because it is
     * lateinit.
     */
    lateinit var handlerImpl: ChatFragmentHandlerImpl
        private set

    /**
     * The conversation shown; null until a valid row arrives, and changed in place by socket
     * frames (roomId), unblocking and background events.
     */
    override var extraUserData: ChatUsersListEntity? = null
        private set

    /** The partner, as the helpers read a profile (set with the conversation). */
    var userEntity: UserEntity = UserEntity()
        private set

    override val user: UserEntity
        get() = userEntity

    override val viewModel: MessageConversationModel
        get() = messageConversationViewModel

    /**
     * The stored rows of the observed room, rebuilt in full on every store change; the adapter
     * always gets a copy.
     */
    override val chatDataList = ArrayList<ChatMessageViewEntity>()

    /**
     * One flag for both the conversation request and history requests: while it is true
     * loadHistory returns at once.
     */
    override var isRequesting: Boolean = false

    override var addCanMessageForFreeTip: Boolean = false

    override val mTrtcImageEnable: Boolean
        get() = canChat

    /** The message my next one answers (set from a message's menu). */
    private var replyTo: MessageReplyCacheEntity? = null

    /**
     * A row counts when its adapter type is in types and it has an address, the socket frame's url
     * taking precedence over the stored one; a picture row whose url is still empty (being
     * uploaded) is left out.
     */
    private fun pictures(types: Set<Int>) = chatDataList.filter {
        ConversationProviderMultiAdapter.typeOf(it) in types && (it.webSocketData?.url ?: it.url).orEmpty().isNotEmpty()
    }

    private val imageTypes = setOf(MessageTypeIdEnum.IMAGE.value)
    private val stickerTypes = setOf(
        MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value, MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value,
        MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value
    )

    /**
     * The browser list and its data source use the same filter in the same order, so entry i of
     * one belongs to entry i of the other.
     */
    override val photoBrowserList: List<PhotoEntity>
        get() = pictures(imageTypes).map { it.asPhoto() }
    override val photoBrowserDataSource: List<String>
        get() = pictures(imageTypes).map { it.webSocketData?.messageId ?: it.historyId }
    /**
     * Sticker photos and their ids line up the same way as the picture pair above.
     */
    override val photoStickerList: List<PhotoEntity>
        get() = pictures(stickerTypes).map { it.getStickerPhoto() }
    override val photoStickerDataSource: List<String>
        get() = pictures(stickerTypes).map { it.webSocketData?.messageId ?: it.historyId }

    private fun ChatMessageViewEntity.asPhoto() = PhotoEntity(url = webSocketData?.url ?: url, messageId = webSocketData?.messageId ?: historyId)

    /**
     * Set when no usable row arrives or the server request for it fails, cleared when that request
     * succeeds.
     */
    override var currentUserError: Boolean = false
        private set

    /**
     * Only a status of exactly 0 counts; other values, -1 included, do not.
     */
    override val currentUserUnAvailable: Boolean
        get() = extraUserData?.status == 0

    /**
     * True only when a row is set, the partner has not blocked me, its status is not 0 and it has
     * a user id; with no row it is false.
     */
    override val canChat: Boolean
        get() = extraUserData?.let { !it.isBlockedMe && it.status != 0 && it.userId.isNotEmpty() } == true

    private val myUserId: String get() = UserManager.getInstance().user?.userId ?: ""

    /**
     * The room whose stored rows are observed; null forces onConversationReady to observe again.
     */
    private var observedRoomId: String? = null
    private var chatList: LiveData<List<Conversation>>? = null
    /**
     * One observer instance, so it can be removed from the old room's LiveData when the room
     * changes.
     */
    private val chatListObserver = Observer<List<Conversation>> { showMessages(it) }

    /**
     * The last page read successfully; scrolling to the top asks for the one after it.
     */
    private var historyPage = 0
    private var historyHasMore = true
    /** The partner whose row the server last answered with (its room may still be empty). */
    private var conversationLoadedFor = ""

    /**
     * Frames arrive on the socket's thread; a frame that cannot be read as JSON, or reads as null,
     * is dropped.
     */
    private val socketListener = object : WsStatusListener() {
        override fun <T : Any?> onMessage(text: String?, data: T) {
            val frame = try {
                JsonUtil.fromJson(text, CommonMessageResponseEntity::class.java)
            } catch (e: Exception) {
                null
            } ?: return
            // Moved to the main thread; it is skipped when the view is gone or the fragment is no
            // longer added.
            view?.post { if (isAdded) onSocketFrame(frame) }
        }
    }

    override fun getFragment(): Fragment = this

    override fun getLayoutResId(): Int = R.layout.fragment_chat3

    /**
     * The order matters: handlerImpl must exist before adapterHelper, and the adapter before the
     * chatUsersListItem observer, since setConversation uses both.
     */
    override fun initView(root: View) {
        rvList = root.findViewById(R.id.rvList)
        etInput = root.findViewById(R.id.etInput)
        tvBlockedTip = root.findViewById(R.id.tvChatBlockedTip)
        val input: View = root.findViewById(R.id.layoutInput)
        layoutInput = input
        handlerImpl = ChatFragmentHandlerImpl(
            this,
            ChatFragmentViewHub(
                rvList = rvList,
                layoutInput = input,
                etInput = etInput,
                rootLinearView = root.findViewById(R.id.rootLinearView),
                rootLinearReactionView = root.findViewById(R.id.rootLinearReactionView),
            )
        )

        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { requireActivity().onBackPressed() }
        toolbar.right(string(R.string.chat_video_call)).click { startTRTCCall() }
        toolbar.right(string(com.ralrofen.common.R.string.dialogs_private_note)).click { openPrivateNote() }
        toolbar.right(string(R.string.chat3_theme)).click { openThemes() }
        // Each tap makes a new WinkEntryAction on the current adapter helper and runs it.
        toolbar.right(string(R.string.chat3_wink)).click { WinkEntryAction(adapterHelper)() }
        teamChannelManage = toolbar.right(string(R.string.chat3_manage)).apply {
            visible(false)
            click { TeamChannelManageDialog(requireContext(), this@ChatFragment).show() }
        }
        ivChatBackground = root.findViewById(R.id.ivChatBackground)
        layoutSticker = root.findViewById(R.id.layoutSticker)
        tvSurveyEntry = root.findViewById(R.id.tvSurveyEntry)
        noMessageUserTips = root.findViewById(R.id.noMessageUserTips)
        tvSurveyEntry.click { go("/message/surveyUserOrigin", requireContext()) }
        root.findViewById<View>(R.id.btnSticker).click { toggleStickerPanel() }
        root.findViewById<View>(R.id.btnPhoto).click { pickPicture() }
        // The pick is set back to null after reading, so a view made again does not send it a
        // second time; that null value comes back through this observer and is ignored.
        sendMessageStickerModel.sticker.observe(viewLifecycleOwner) { picked ->
            picked ?: return@observe
            sendMessageStickerModel.sticker.value = null
            // The pair is the message type and the sticker; the sticker's id goes out as the
            // attach id, with no url.
            sendSticker(picked.first, picked.second.description, "", picked.second.id.toString())
        }
        sendMessageStickerModel.customSticker.observe(viewLifecycleOwner) { photo ->
            photo ?: return@observe
            sendMessageStickerModel.customSticker.value = null
            // A picture sticker goes with its address and its id as attach id, under one fixed
            // description.
            sendSticker(MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value, string(R.string.chat3_sticker_custom), photo.url, photo.id)
        }
        // Unregistered in onDestroyView, which keeps the two background events from reaching a
        // destroyed view.
        EventBusHelper.register(this)

        adapterHelper = ConversationAdapterHelper(ConversationMessageHelper(handlerImpl), handlerImpl)
        adapter = adapterHelper.create()
        // Rows fill from the bottom, so the newest message sits by the input.
        rvList.layoutManager = LinearLayoutManager(requireContext()).apply { stackFromEnd = true }
        rvList.adapter = adapter
        // Scroll events fire many times at the top; loadHistory's isRequesting and historyHasMore
        // checks keep this to one request per page.
        rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Older pages load once the top of the list is reached.
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) loadHistory(historyPage + 1)
            }
        })

        root.findViewById<View>(R.id.btnSend).click { sendText() }

        chatUsersListViewModel.chatUsersListItem.observe(viewLifecycleOwner) { setConversation(it) }
        // Removed again in onDestroyView, so frames stop reaching this fragment with its view.
        WsManager.getDefault()?.setWsStatusListener(socketListener)
    }

    override fun onResume() {
        super.onResume()
        // The isInitialized check keeps this from touching the view before initView has run.
        if (this::tvSurveyEntry.isInitialized && SurveyUserOriginManager.getInstance().currentUserJoinedSurvey) tvSurveyEntry.visible(false)
    }

    /**
     * Resetting observedRoomId makes a new view observe the room again, since onConversationReady
     * only observes when the room id differs.
     */
    override fun onDestroyView() {
        EventBusHelper.unregister(this)
        WsManager.getDefault()?.removeListener(socketListener)
        chatList?.removeObserver(chatListObserver)
        chatList = null
        observedRoomId = null
        super.onDestroyView()
    }

    /** Shows the conversation [item]; one opened with the partner's id only is read from the server first. */
    private fun setConversation(item: ChatUsersListEntity?) {
        // Nothing else changes: the previous conversation, if any, stays on screen.
        if (item == null || item.userId.isEmpty()) {
            currentUserError = true
            ToastUtils.textToast(string(R.string.chat3_user_missing))
            return
        }
        extraUserData = item
        // Seeded with the list shown so far; the new room's rows replace it when its LiveData
        // delivers.
        if (adapterUserId != item.userId) {
            adapterUserId = item.userId
            adapter = adapterHelper.create()
            rvList.adapter = adapter
            adapter.setList(ArrayList(chatDataList))
        }
        if (userEntity.userId != item.userId) userEntity = UserEntity(userId = item.userId)
        userEntity.username = item.username
        userEntity.avatar = item.avatar
        userEntity.age = item.age
        userEntity.gender = item.gender
        userEntity.canAccessMyPrivate = item.canAccessMyPrivate
        userEntity.canWink = item.canWink
        userEntity.hidden = item.hidden
        noMessageUserTips.setUserEntity(item.avatar, item.username, item.age, item.gender)
        val title = tvTitle ?: toolbar.center(item.username).also { tvTitle = it }
        title.text = item.username
        teamChannelManage?.visible(item.isTeamChannel)
        tvSurveyEntry.visible(item.isTeamChannel && !SurveyUserOriginManager.getInstance().currentUserJoinedSurvey)
        showBackground(item.backgroundUrl)
        restoreDraft(item.userId)
        updateInputState()
        // Example: a row for u1 with an empty room id and conversationLoadedFor "" asks the
        // server; if its answer still has no room id, conversationLoadedFor is "u1" and the second
        // pass goes to onConversationReady.
        if (item.roomId.isEmpty() && conversationLoadedFor != item.userId) {
            loadConversation(item.userId)
        } else {
            onConversationReady()
        }
    }

    private fun loadConversation(userId: String) {
        // Set before the request so a history request cannot start alongside it.
        isRequesting = true
        ChatApiService.chat_api.chatUser(userId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(viewLifecycleOwner, onSuccess = { row ->
                currentUserError = false
                // the history request the row leads to must not wait for this one
                isRequesting = false
                conversationLoadedFor = row.userId.ifEmpty { userId }
                chatUsersListViewModel.chatUsersListItem.value = row
            }, onFailed = { e ->
                currentUserError = true
                ToastUtils.textToast(e.message)
            }, onFinish = { isRequesting = false }))
    }

    /** The room is known: show its stored messages, read the newest history page, clear the unread count. */
    private fun onConversationReady() {
        // Called for every row set, even the same one again.
        val item = extraUserData ?: return
        // Only a new room is observed and paged from the start; the same room again just clears
        // the unread count and reports it read.
        if (observedRoomId != item.roomId) {
            chatList?.removeObserver(chatListObserver)
            observedRoomId = item.roomId
            chatList = messageConversationViewModel.chatList(item.roomId).also {
                it.observe(viewLifecycleOwner, chatListObserver)
            }
            historyPage = 0
            historyHasMore = true
            loadHistory(1)
        }
        messageUsersViewModel.cleanUpUnReadCount(item.userId)
        markRead()
    }

    private fun showMessages(rows: List<Conversation>) {
        // at the bottom while the newest message shown so far is in view (history rows come in one by one)
        val atBottom = chatDataList.isEmpty() ||
            (rvList.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() >= chatDataList.size - 1
        chatDataList.clear()
        // an album request row shows the partner's access to my private album (ChatFragmentOnSuccessHandler sets it on history)
        rows.forEach { chatDataList.add(MessageUtil.conversationToChatMessage(it).apply { canAccessMyPrivate = userEntity.canAccessMyPrivate }) }
        // A copy, so later changes to chatDataList do not reach the adapter behind its back.
        adapter.setList(ArrayList(chatDataList))
        noMessageUserTips.visible(chatDataList.isEmpty())
        if (atBottom && chatDataList.isNotEmpty()) rvList.scrollToPosition(chatDataList.size - 1)
    }

    /** Reads history page [pageNum] (newest first); the messages not stored yet are stored. */
    private fun loadHistory(pageNum: Int) {
        // Page 1 always goes unless a request is running; later pages need historyHasMore.
        val item = extraUserData ?: return
        if (isRequesting || (pageNum > 1 && !historyHasMore)) return
        isRequesting = true
        ChatApiService.chat_api.historyMessages(
            mapOf(
                "profId" to item.userId,
                "page" to pageNum,
                "offset" to HISTORY_PAGE_SIZE,
                "new" to 0
            )
        )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(viewLifecycleOwner, onSuccess = { list ->
                historyPage = pageNum
                historyHasMore = list.size >= HISTORY_PAGE_SIZE
                messageConversationViewModel.getChatListByRoomId(item.roomId, ChatFragmentOnSuccessHandler(ArrayList(list), this, pageNum))
            }, onFailed = { e ->
                ToastUtils.textToast(e.message)
            }, onFinish = { isRequesting = false }))
    }

    /** Stores history messages [list] (those not on the device yet) of page [pageNum]. */
    fun insertData(list: ArrayList<ChatMessageViewEntity>, pageNum: Int) {
        // With no conversation or an empty list nothing is stored.
        val roomId = extraUserData?.roomId ?: return
        if (list.isEmpty()) return
        val rows = list.map { message ->
            MessageUtil.chatMessageConvertToMessageRepository(message).also {
                it.roomId = roomId
                // A history row without a message id is keyed by its history id.
                if (it.messageId.isEmpty()) it.messageId = message.historyId
                // A status of 0 is stored as sent, and every row is filed as a "say" frame.
                if (it.status == 0) it.status = MessageStatusEnum.SEND_SUCCESS.value
                it.type = MessageTypeEnum.SAY.value
            }
        }
        messageConversationViewModel.insertConversationList(rows)
    }

    /**
     * The answer is ignored; a failure is not shown.
     */
    private fun markRead() {
        val partnerId = extraUserData?.userId ?: return
        ChatApiService.chat_api.readMessages(partnerId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(viewLifecycleOwner, onSuccess = { }))
    }

    /**
     * Frames arrive before a conversation is set are dropped.
     */
    private fun onSocketFrame(frame: CommonMessageResponseEntity) {
        val item = extraUserData ?: return
        val partnerId = item.userId
        when (frame.type) {
            MessageTypeEnum.SAY.value -> {
                val mine = frame.fromUid == myUserId && frame.toUid == partnerId
                val theirs = frame.fromUid == partnerId && frame.toUid == myUserId
                // A one-to-one message counts only between me and this partner, in either
                // direction; anything else is ignored.
                if (!mine && !theirs) return
                // The first frame of a new conversation fills in the row's empty room id in place.
                if (frame.roomId.isNotEmpty() && item.roomId.isEmpty()) item.roomId = frame.roomId
                val roomId = frame.roomId.ifEmpty { item.roomId }
                if (frame.typeId == MessageTypeIdEnum.MESSAGE_TYPE_TRTC.value && frame.messageId.isNotEmpty()) {
                    // A video call's later states update the message it started with; the answer to my own
                    // invite (no message has its id yet) marks the invite sent, as below.
                    messageConversationViewModel.getConversationByMessageId(frame.messageId) {
                        // Example: my invite's answer has a localId and no stored row has its
                        // messageId, so the invite is marked sent; a later state of the call
                        // updates the found row, or a new Conversation when none is found.
                        if (it == null && mine && frame.localId.isNotEmpty()) onMySent(frame, roomId) else ConversationUpdater(frame, this)(it ?: Conversation())
                    }
                    return
                }
                // A message of mine without a localId is stored as a received one.
                if (mine && frame.localId.isNotEmpty()) {
                    onMySent(frame, roomId)
                } else {
                    storeFrame(frame, roomId)
                    // While the chat is open the partner's messages are read at once: the unread
                    // count is cleared and the server told.
                    if (theirs) {
                        messageUsersViewModel.cleanUpUnReadCount(partnerId)
                        markRead()
                    }
                }
            }
            MessageTypeEnum.RECALL.value -> if (frame.messageId.isNotEmpty()) {
                // The recalled message keeps its row but gets the frame's content and the recall
                // type.
                messageConversationViewModel.updateMessageContent(
                    frame.messageId, frame.content, "", MessageTypeEnum.RECALL.value, MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value
                )
            }
            MessageTypeEnum.REACTION.value -> if (frame.messageId.isNotEmpty()) {
                // The row's reactions are replaced, not merged: status 2 empties them, otherwise
                // one entry with total 1, reacted 1 only when the frame's userId is mine; a
                // partner's reaction of type 3 gives [reacted 0, total 1, type 3].
                val reactions = if (frame.status == 2) mutableListOf() else mutableListOf(
                    ReactionInfo(reacted = if (frame.userId == myUserId) 1 else 0, total = 1, type = frame.reactionType)
                )
                messageConversationViewModel.updateReactionStatusMessage(frame.messageId, "", reactions)
            }
            MessageTypeEnum.ERROR.value -> {
                // An error frame with neither a detectId nor a localId is ignored.
                if (frame.detectId.isNotEmpty()) {
                    // The picture check held back my picture: it goes again under the check's id, by the address it was
                    // uploaded to.
                    messageConversationViewModel.getConversationByLocalId(frame.localId) { row ->
                        row?.let { InappropriateContentResend(this, frame)(it.apply { if (url.isNullOrEmpty()) url = frame.url }) }
                    }
                } else if (frame.localId.isNotEmpty()) {
                    messageConversationViewModel.updateConversationMessageStatus(
                        "", frame.localId, MessageStatusEnum.SEND_FAILED.value, ""
                    )
                    if (frame.message.isNotEmpty()) ToastUtils.textToast(frame.message)
                }
            }
        }
    }

    /** The server's answer to a message sent from here ([frame] carries its localId): the message is sent. */
    private fun onMySent(frame: CommonMessageResponseEntity, roomId: String) {
        messageConversationViewModel.getConversationByLocalId(frame.localId) { row ->
            if (row != null) {
                messageConversationViewModel.updateConversationMessageStatus(
                    frame.messageId, frame.localId, MessageStatusEnum.SEND_SUCCESS.value,
                    roomId, frame.width, frame.height
                )
            } else {
                storeFrame(frame, roomId)
            }
        }
    }

    /**
     * The row is filed under the partner: a frame from me to u1 and one from u1 to me both get
     * userId u1.
     */
    private fun storeFrame(frame: CommonMessageResponseEntity, roomId: String) {
        val row = MessageUtil.chatMessageConvertToMessageRepository(ChatMessageViewEntity(frame)).also {
            it.roomId = roomId
            it.userId = if (frame.fromUid == myUserId) frame.toUid else frame.fromUid
            // A message the socket hands out has reached the server.
            it.status = MessageStatusEnum.SEND_SUCCESS.value
            // A reply's quote is read from x_info; unreadable JSON gives an empty ReplyInfo.
            if (frame.typeId == MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value) it.replyInfo = replyInfoOf(frame.x_info)
        }
        messageConversationViewModel.insertConversationItem(row)
    }

    private fun sendText() {
        // The text is trimmed, so input of only spaces sends nothing and gives no toast.
        val text = etInput.text.toString().trim()
        if (text.isEmpty()) return
        if (!canChat) {
            ToastUtils.textToast(string(R.string.chat3_cannot_chat))
            return
        }
        val item = extraUserData ?: return
        // The localId ties the stored "sending" row to the socket's answer or error for it.
        val localId = "android-" + UUID.randomUUID()
        // The quote prefers the quoted picture's address to its text; a message type that is not a
        // number gives replyType 0.
        val reply = replyTo?.let {
            ReplyInfo(
                replyContent = it.imageTypeUrl.ifEmpty { it.content }, history_id = it.messageId,
                to_username = item.username, replyTypeId = it.messageType, replyType = it.messageType.toIntOrNull() ?: 0,
            )
        }
        val typeId = if (reply == null) MessageTypeIdEnum.TEXT.value else MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value
        val xInfo = reply?.let { JsonUtil.toJson(it) } ?: ""
        // Stored before it is sent, so a send that fails can still find the row by localId and
        // mark it failed.
        buildLocalSendMessage(contentType = typeId, content = text, localId = localId, xInfo = xInfo)
        sendMessage(
            SendMessageEntity(
                messageType = MessageTypeEnum.SAY.value,
                toUid = item.userId,
                liveRoomId = item.roomId,
                messageTypeId = typeId,
                messageContent = text,
                localId = localId,
                x_info = xInfo,
            )
        )
        // The input, the reply target, the stored reply draft and the text draft are all cleared
        // after every send.
        etInput.setText("")
        replyTo = null
        SharedPreferenceUtil.put("KEY_USER_MSG_DRAFT_REPLY" + item.userId, "")
        clearDraft(item.userId)
    }

    /** Sends a sticker (icon or animated: [content] is its description) or a picture sticker / GIF at [url]. */
    private fun sendSticker(typeId: Int, content: String, url: String, attachId: String) {
        // Stored and sent at once, with no upload step.
        if (!canChat) {
            ToastUtils.textToast(string(R.string.chat3_cannot_chat))
            return
        }
        val item = extraUserData ?: return
        val localId = "android-" + UUID.randomUUID()
        buildLocalSendMessage(contentType = typeId, content = content, localId = localId, url = url)
        sendMessage(
            SendMessageEntity(
                messageType = MessageTypeEnum.SAY.value, toUid = item.userId, liveRoomId = item.roomId,
                messageTypeId = typeId, messageContent = content, messageUrl = url, attachId = attachId, localId = localId,
            )
        )
    }

    /** Sends a picture picked from the gallery: it shows at once, and goes once it is compressed and uploaded. */
    private fun pickPicture() {
        // Only the first picked file is used; the local path shows the row before the upload is
        // done.
        if (!canChat) {
            ToastUtils.textToast(string(R.string.chat3_cannot_chat))
            return
        }
        MediaPicker.with(requireContext(), this).byChoosePhoto().onResult { picked ->
            val path = picked.firstOrNull()?.path ?: return@onResult
            val localId = "android-" + UUID.randomUUID()
            buildLocalSendMessage(contentType = MessageTypeIdEnum.IMAGE.value, content = "[Image]", localId = localId, localPhotoPath = path)
            compressorAndSendImage(path, localId, path)
        }.start()
    }

    /** Opens or closes the sticker panel under the input. */
    private fun toggleStickerPanel() {
        // Added only the first time, and with commitNow so it exists before the panel shows; later
        // taps only flip the visibility.
        if (childFragmentManager.findFragmentById(R.id.layoutSticker) == null) {
            childFragmentManager.beginTransaction().add(R.id.layoutSticker, MessageStickerFragment()).commitNow()
        }
        layoutSticker.visible(layoutSticker.visibility != View.VISIBLE)
    }

    /** The theme picker for this chat, with the background it has now. */
    private fun openThemes() {
        // The current background's attach id goes along so the picker can show it.
        val item = extraUserData ?: return
        go("/message/messageSelectTheme", requireContext()) {
            withString("CHAT_USER_NAME_ID", item.userId)
            withString("CHAT_USER_NAME_BACKGROUND_ATTACH_ID", item.backgroundAttachId)
        }
    }

    private fun showBackground(url: String) {
        if (url.isEmpty()) ivChatBackground.setImageDrawable(null) else ivChatBackground.load(url)
    }

    /** A background was picked for the chat (here or by the partner). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSetChatBackgroundEvent(event: SetChatBackgroundEvent) {
        // The row is updated even without a view; the image is only touched while the view exists.
        extraUserData?.apply {
            backgroundUrl = event.entity.url
            backgroundAttachId = event.entity.attachId
        }
        if (view != null) showBackground(event.entity.url)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCancelChatBackgroundEvent(event: CancelChatBackgroundEvent) {
        extraUserData?.apply {
            backgroundUrl = ""
            backgroundAttachId = ""
        }
        if (view != null) showBackground("")
    }

    /** Stores a message of mine as "sending" so it shows at once. */
    fun buildLocalSendMessage(
        contentType: Int,
        content: String,
        localId: String,
        xInfo: String = "",
        url: String = "",
        localPhotoPath: String = "",
    ) {
        // Without a conversation nothing is stored; the room id may still be empty for a first
        // message. The time is in seconds.
        val item = extraUserData ?: return
        messageConversationViewModel.insertConversationItem(
            Conversation(
                localId = localId,
                roomId = item.roomId,
                userId = item.userId,
                fromUid = myUserId,
                username = UserManager.getInstance().user?.username ?: "",
                avatar = UserManager.getInstance().user?.avatar ?: "",
                type = MessageTypeEnum.SAY.value,
                message = content,
                content = content,
                typeId = contentType,
                status = MessageStatusEnum.SENDING.value,
                time = System.currentTimeMillis() / 1000,
                url = url,
                localPhotoPath = localPhotoPath,
                x_info = xInfo,
                replyInfo = if (contentType == MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value) replyInfoOf(xInfo) else ReplyInfo(),
            )
        )
    }

    /**
     * Empty or unreadable JSON gives an empty ReplyInfo instead of failing.
     */
    private fun replyInfoOf(xInfo: String): ReplyInfo = try {
        JsonUtil.fromJson(xInfo, ReplyInfo::class.java) ?: ReplyInfo()
    } catch (e: Exception) {
        ReplyInfo()
    }

    /** Sends the video-call invite [json] (its local row is stored already); one that cannot go out is marked failed. */
    fun sendVideoInviteMessage(json: String) {
        // A missing socket counts as a failed send; the localId is read back from the JSON, and
        // when it cannot be read no row is marked.
        val sent = WsManager.getDefault()?.sendMessage(json) == true
        if (!sent) {
            val localId = try {
                JsonUtil.fromJson(json, SendMessageEntity::class.java).localId
            } catch (e: Exception) {
                ""
            }
            if (localId.isNotEmpty()) {
                messageConversationViewModel.updateConversationMessageStatus(
                    "", localId, MessageStatusEnum.SEND_FAILED.value, extraUserData?.roomId ?: ""
                )
            }
        }
    }

    override fun startTRTCCall() {
        if (!canChat) {
            ToastUtils.textToast(string(R.string.chat3_cannot_chat))
            return
        }
        // The call needs the microphone; without it the prompt points to the app's settings.
        XXPermissions.with(requireContext()).permission(Manifest.permission.RECORD_AUDIO).request(object : OnPermissionCallback {
            // Permission granted starts the call; denied shows the microphone prompt.
            override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) = StartCallAction(this@ChatFragment)()

            override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) = MicrophoneDialogAction(this@ChatFragment)()
        })
    }

    /** Shows my private note on the partner for editing. */
    private fun openPrivateNote() {
        // The note and its date come from the partner's profile, read behind a loading view.
        val userId = extraUserData?.userId ?: return
        ApiService.api.getProfileInfo(userId, 0)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(viewLifecycleOwner, onSuccess = { profile ->
                EditPrivateNotesDialog(requireContext(), profile.note, profile.noteDate, ChatFragmentNoteSaver(this)).show()
            }, onFailed = UserNoteErrorToast, onFinish = UserNoteEmptyAction))
    }

    /** Keeps [note] as my private note on the partner. */
    fun saveNote(note: String) {
        val userId = extraUserData?.userId ?: return
        ApiService.api.savePrivateNote(note, userId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(viewLifecycleOwner, onSuccess = { }, onFailed = SaveNoteErrorToast, onFinish = SaveNoteEmptyAction))
    }

    /**
     * Same request as below, with nothing to run afterwards.
     */
    override fun unHide() = unHideProfileWithLoading { }

    /**
     * action runs only when the request succeeds; a failure shows its message.
     */
    override fun unHideProfileWithLoading(action: () -> Unit) {
        val userId = extraUserData?.userId ?: return
        ApiService.api.unHideProfileFromSearch(userId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(viewLifecycleOwner, onSuccess = {
                action()
            }, onFailed = { ToastUtils.textToast(it.message) }))
    }

    /**
     * Only remembered here; the quote goes out with the next sendText.
     */
    override fun sendReplyMessage(message: MessageReplyCacheEntity) {
        replyTo = message
    }

    override fun replyMessageAction() {
        etInput.hint = string(R.string.chat3_reply_hint, replyTo?.content.orEmpty())
        etInput.requestFocus()
    }

    /**
     * The upload is a form part named "file" with no media type; the first file returned is used,
     * and an empty answer or a failure marks the row under localId failed.
     */
    override fun sendAudioFile(file: File, duration: Int, localId: String) {
        val item = extraUserData ?: return
        val body = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("file", file.name, okhttp3.RequestBody.Companion.create(null, file))
        ApiService.api.uploadFile(body.build().parts)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(viewLifecycleOwner, onSuccess = { files ->
                val uploaded = files.firstOrNull()
                if (uploaded == null) {
                    messageConversationViewModel.updateConversationMessageStatus("", localId, MessageStatusEnum.SEND_FAILED.value, item.roomId)
                } else {
                    sendMessage(
                        SendMessageEntity(
                            messageType = MessageTypeEnum.SAY.value, toUid = item.userId, liveRoomId = item.roomId,
                            messageTypeId = MessageTypeIdEnum.VOICE.value, messageContent = string(R.string.summary_audio),
                            messageUrl = uploaded.url, attachId = uploaded.id, messageLocalUrl = file.path,
                            duration = duration, localId = localId, isResend = 1,
                        )
                    )
                }
            }, onFailed = {
                messageConversationViewModel.updateConversationMessageStatus("", localId, MessageStatusEnum.SEND_FAILED.value, item.roomId)
            }))
    }

    override fun goToUpgrade() {
        goUpgrade()
    }

    /**
     * A missing socket or a refused send marks the row failed at once; a send that goes out stays
     * "sending" until the socket's answer.
     */
    override fun sendMessage(message: SendMessageEntity) {
        val sent = WsManager.getDefault()?.sendMessage(JsonUtil.toJson(message)) == true
        if (!sent && message.localId.isNotEmpty()) {
            messageConversationViewModel.updateConversationMessageStatus(
                "", message.localId, MessageStatusEnum.SEND_FAILED.value, extraUserData?.roomId ?: ""
            )
        }
    }

    /**
     * With no conversation or an empty path nothing happens, not even a failed mark.
     */
    override fun compressorAndSendImage(path: String?, localId: String, localPhotoPath: String?) {
        val item = extraUserData ?: return
        if (path.isNullOrEmpty()) return
        val send = { url: String, attachId: String ->
            sendMessage(
                SendMessageEntity(
                    messageType = MessageTypeEnum.SAY.value,
                    toUid = item.userId,
                    liveRoomId = item.roomId,
                    messageTypeId = MessageTypeIdEnum.IMAGE.value,
                    messageContent = "[Image]",
                    messageUrl = url,
                    messageLocalUrl = localPhotoPath ?: "",
                    attachId = attachId,
                    localId = localId,
                )
            )
        }
        // An address already on the server goes as is, with an empty attach id.
        if (path.startsWith("http")) {
            send(path, "")
            return
        }
        // A local file that is gone marks the row failed instead of uploading.
        if (!File(path).exists()) {
            messageConversationViewModel.updateConversationMessageStatus(
                "", localId, MessageStatusEnum.SEND_FAILED.value, item.roomId
            )
            return
        }
        // The file is compressed first, then uploaded; the first photo returned is sent.
        CompressorPhoto().startByBody(viewLifecycleOwner, listOf(path)) { body ->
            ApiService.api.uploadFile(body.build().parts)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(viewLifecycleOwner, onSuccess = { photos ->
                    val photo = photos.firstOrNull()
                    if (photo == null) {
                        messageConversationViewModel.updateConversationMessageStatus(
                            "", localId, MessageStatusEnum.SEND_FAILED.value, item.roomId
                        )
                    } else {
                        send(photo.url, photo.id)
                    }
                }, onFailed = {
                    messageConversationViewModel.updateConversationMessageStatus(
                        "", localId, MessageStatusEnum.SEND_FAILED.value, item.roomId
                    )
                }))
        }
    }

    /** Drops the row sent as [localId] from the list shown, ahead of the store. */
    fun removeShownMessage(localId: String) {
        // The socket frame's localId takes precedence; only the shown list changes, and the next
        // store change rebuilds the list from the store.
        val index = chatDataList.indexOfFirst { (it.webSocketData?.localId ?: it.localId) == localId }
        if (index >= 0) {
            chatDataList.removeAt(index)
            adapter.setList(ArrayList(chatDataList))
        }
    }

    /** The partner unblocked me: the conversation is read again and the input opens. */
    fun unBlockAction() {
        // The row is read from the server again, and goes back through chatUsersListItem.
        val item = extraUserData ?: return
        item.blockedMe = 0
        updateInputState()
        loadConversation(item.userId)
    }

    private fun updateInputState() {
        // Called from setConversation, which may run without a view.
        if (view == null) return
        val blocked = extraUserData?.isBlockedMe == true
        tvBlockedTip.visible(blocked)
        layoutInput?.visible(!blocked)
    }

    /** Closes what sits under the input (the keyboard follows in ChatActivity). */
    fun hideBottomView() {
        // Only clears the input's focus.
        if (this::etInput.isInitialized) etInput.clearFocus()
    }

    /** Keeps the text not sent yet as the conversation's draft (the Messages list shows it). */
    fun saveTextDraft() {
        val item = extraUserData ?: return
        if (!this::etInput.isInitialized) return
        val draft = etInput.text.toString()
        val now = System.currentTimeMillis() / 1000
        SharedPreferenceUtil.put("key_user_msg_draft" + item.userId, draft)
        SharedPreferenceUtil.put("key_user_msg_draft_create" + item.userId, if (draft.isEmpty()) 0L else now)
        messageUsersViewModel.updateDraft(item.userId, if (draft.isEmpty()) 0L else now, maxOf(item.lastMessageCreated, if (draft.isEmpty()) 0L else now), draft)
    }

    private fun restoreDraft(userId: String) {
        // Text already in the input, such as when the same conversation is set again, is kept.
        if (etInput.text.isNotEmpty()) return
        val draft = SharedPreferenceUtil.get("key_user_msg_draft$userId", "")
        if (draft.isNotEmpty()) etInput.setText(draft)
    }

    /**
     * Clears the same two keys that saveTextDraft writes.
     */
    private fun clearDraft(userId: String) {
        SharedPreferenceUtil.put("key_user_msg_draft$userId", "")
        SharedPreferenceUtil.put("key_user_msg_draft_create$userId", 0L)
    }
}

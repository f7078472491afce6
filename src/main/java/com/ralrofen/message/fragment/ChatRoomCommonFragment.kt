package com.ralrofen.message.fragment

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.showInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.ChatRoomMessageAdapter
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageRoomType
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.msgenum.ReceiveChatRoomMsgEvent
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.viewmodel.ViewModelWithFlag
import io.reactivex.Flowable
import kotlin.jvm.internal.Ref
import ok.WsManager
import ok.listener.WsStatusListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import java.util.UUID

/**
 * A chat room page: the room's history (newest at the bottom, older pages by pulling down), the
 * input line, and the message menus (copy, reply, unsend, report, block).
 *
 * As it is, this is the common chat room; the other rooms (anonymous, ladies, men, topic) change
 * the room type, the group id, the history request and the input hint.
 * Messages go out over the chat socket ([WsManager]); a [ReceiveChatRoomMsgEvent] for this room
 * type reloads the newest page.
 */
open class ChatRoomCommonFragment : ChatRoomBseListFragment() {

    /** Where the last known group id of this room is kept, per user and room type. */
    open var groupIdCacheKey: String =
        "${UserManager.getInstance().user?.userId}_chat_room_${MessageRoomType.COMMON.value}"

    /** The room's group id on the chat server. */
    var imGroupId: String = ""

    /** The room type ([MessageRoomType] value). */
    var roomGroupType: String = MessageRoomType.COMMON.value
        private set

    /** The socket message type used to say something in this room ([MessageTypeEnum] value). */
    @set:JvmName("updateGroupSendMessageType")
    var groupSendMessageType: String = MessageTypeEnum.SAY_TO_GROUP.value

    /** Whether a tap on a sender opens the profile (the anonymous room asks for access instead). */
    var goProfile: Boolean = true

    /** Whether the list jumps to the newest message after the first page arrives. */
    open var needRequestSuccessScrollBottom: Boolean = true

    /** The name and picture the user goes by in the anonymous room. */
    protected var chatRoomAnonymousName: String = ""
    protected var chatRoomAnonymousAvatar: String = ""

    protected lateinit var etInput: EditText
    protected lateinit var tvSend: TextView
    protected lateinit var llTipMoney: View
    protected lateinit var tvMoneyTip: TextView
    protected lateinit var imgTipMoneyClose: ImageView
    private lateinit var llReply: View
    private lateinit var tvReplyContent: TextView

    /** The message being answered, while the reply bar shows. */
    private var replyTo: ReplyInfo? = null
    private var menuPopup: PopupWindow? = null

    val editText: EditText get() = etInput

    /** The input row (a touch outside it closes the keyboard). */
    val layoutInput: View? get() = findViewByIdMyBeNull(R.id.llInput)

    /**
     * Closes what the page shows over the list (the message menu).
     */
    fun hideBottomView() {
        menuPopup?.dismiss()
    }

    private class ReplyInfo(
        val content: String,
        val messageId: String,
        val fromUser: String,
        val toName: String,
        val imageUrl: String,
    )

    override fun getLayoutResId(): Int = R.layout.fragment_chat_room_common

    fun setGroupRoomType(type: String) {
        roomGroupType = type
    }

    fun setGroupSendMessageType(type: String) {
        groupSendMessageType = type
    }

    /**
     * The room's group id: the one the socket got for the common room, else the last one kept.
     */
    open fun getGroupId(): String {
        setGroupRoomType(MessageRoomType.COMMON.value)
        setGroupSendMessageType(MessageTypeEnum.SAY_TO_GROUP.value)
        val fromSocket = WsManager.getDefault()?.groupId
        return if (fromSocket.isNullOrEmpty()) SharedPreferenceUtil.get(groupIdCacheKey, "") else fromSocket
    }

    override fun initListView() {
        etInput = findViewById(R.id.etInput)
        tvSend = findViewById(R.id.tvSend)
        llTipMoney = findViewById(R.id.llTipMoney)
        tvMoneyTip = findViewById(R.id.tvMoneyTip)
        imgTipMoneyClose = findViewById(R.id.imgTipMoneyClose)
        llReply = findViewById(R.id.llReply)
        tvReplyContent = findViewById(R.id.tvReplyContent)

        imGroupId = getGroupId()
        if (imGroupId.isNotEmpty()) SharedPreferenceUtil.put(groupIdCacheKey, imGroupId)

        // Newest message at the bottom: the list is kept newest first and laid out reversed.
        (rvList.layoutManager as LinearLayoutManager).reverseLayout = true

        initHeader()
        initInputHint()
        initMoneyTip()
        showMoneyTip()
        tvSend.click { sendTextMessage() }
        findViewById<View>(R.id.imgReplyClose).click { clearReply() }
        WsManager.getDefault()?.setWsStatusListener(roomSocketListener)
        joinGroup()
        getSelfTopicInfo()
        showTopicRoomCreateSuccess()
    }

    /**
     * The row above the list: online members of the room (topic rooms: invite members too).
     */
    private fun initHeader() {
        val isTopic = roomGroupType == MessageRoomType.TOPIC.value
        val inviteMembers = findViewById<View>(R.id.clInviteMembers)
        inviteMembers.visible(isTopic)
        inviteMembers.click {
            go("/message/topicInviteActivity") {
                withString("CHAT_ROOM_GROUP_ID", imGroupId)
                withString("CHAT_ROOM_GROUP_TITLE", arguments?.getString("CHAT_ROOM_GROUP_TITLE") ?: "")
                withString("CHAT_ROOM_TOPIC_DESCRIPTION", arguments?.getString("CHAT_ROOM_TOPIC_DESCRIPTION") ?: "")
                withString("CHAT_ROOM_TOPIC_OWNER_ID", arguments?.getString("CHAT_ROOM_TOPIC_OWNER_ID") ?: "")
                withString("CHAT_ROOM_TOPIC_COVER_ID", arguments?.getString("CHAT_ROOM_TOPIC_COVER_ID") ?: "")
            }
        }
        val onlineMembers = findViewById<View>(R.id.clOnlineMembers)
        onlineMembers.click {
            go("/message/chat_room_option") {
                withString("CHAT_ROOM_GROUP_ID", imGroupId)
                withString("CHAT_ROOM_TYPE", roomGroupType)
            }
        }
    }

    open fun initInputHint() {
        etInput.hint = getInputHint(null)
    }

    /**
     * The input hint; name is the name the user goes by in this room, if any.
     */
    open fun getInputHint(name: String?): String =
        string(R.string.hint_chat_room_message_send).uppercase()

    /**
     * Sets the name and picture the user goes by (anonymous room) and shows it in the hint.
     */
    fun setChatRoomAnonymousName(name: String, avatar: String) {
        chatRoomAnonymousName = name
        chatRoomAnonymousAvatar = avatar
        if (this::etInput.isInitialized && view != null) initInputHint()
    }

    /**
     * Joins the room on the chat socket.
     */
    open fun joinGroup() {
        WsManager.getDefault()
            ?.sendMessage("{\"type\":\"join_group\",\"group_type\":\"${MessageRoomType.COMMON.value}\"}")
    }

    /**
     * Whether the user owns this topic room (the owner the room was opened with).
     */
    fun getIsTopicRoomOwner(): Boolean {
        val ownerId = arguments?.getString("CHAT_ROOM_TOPIC_OWNER_ID").orEmpty()
        return ownerId.isNotEmpty() && ownerId == UserManager.getInstance().user?.userId
    }

    /** Topic rooms read their details here. */
    open fun getSelfTopicInfo() {}

    /** Topic rooms tell the owner here that a new room waits for review. */
    open fun showTopicRoomCreateSuccess() {}

    /**
     * The tip about money talk: closing it keeps it closed.
     */
    open fun initMoneyTip() {
        imgTipMoneyClose.click {
            llTipMoney.visible(false)
            SharedPreferenceUtil.put(moneyTipKey(), 1)
        }
    }

    open fun showMoneyTip() {
        if ((SharedPreferenceUtil.get(moneyTipKey(), 0) as Number).toInt() == 0) {
            tvMoneyTip.text = string(R.string.tip_chat_room_money)
            llTipMoney.visible()
        } else {
            llTipMoney.gone()
        }
    }

    private fun moneyTipKey() = "key_user_chatroom_tip_config_${UserManager.getInstance().user?.userId}"

    /**
     * Asks the user behind an anonymous name for access to the profile. Only the anonymous room
     * hides its senders, so other rooms never ask.
     */
    open fun requestAccessProfile(profId: String, anonymousName: String, requestSuccess: (() -> Unit)?) {}

    override fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> {
        val latestMid = if (dataList.isEmpty()) "" else dataList.last().item.historyId
        return ChatApiService.chat_api.historyChatRoomMessages(startId = latestMid)
    }

    /** The room's empty view (the shared list one has a plain text retry, this page needs a button). */
    override fun createEmptyView(): View =
        LayoutInflater.from(requireContext()).inflate(R.layout.layout_chat_room_empty_view, null as ViewGroup?).apply {
            customEmptyView(this, titleStr = string(R.string.tip_chat_room_empty))
        }

    override fun createAdapter(): BaseQuickAdapter<ViewModelWithFlag, BaseViewHolder> =
        ChatRoomMessageAdapter(
            anonymous = roomGroupType == MessageRoomType.ANONYMOUS.value,
            onSenderClick = { openSender(it) },
            onMessageLongClick = { view, entity -> showMessageMenu(view, entity) }
        )

    /**
     * Rows about to be shown; a page that marks picked rows (report lists) changes them here.
     */
    open fun processSelData(it: List<ViewModelWithFlag>): List<ViewModelWithFlag> = it

    override fun onSuccess(it: List<ChatMessageViewEntity>, pageNum: Int) {
        val myId = UserManager.getInstance().user?.userId
        val rows = processSelData(it.map { entity ->
            val received = entity.sender.profile.userId != myId
            ViewModelWithFlag(
                entity,
                entity.msgTypeId + if (received) MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value else 0
            )
        })
        srlContent.finishRefresh()
        if (pageNum == START_PAGE_NUM) {
            dataList.clear()
            dataList.addAll(rows)
            adapter.setList(dataList)
            if (dataList.isEmpty()) adapter.setEmptyView(emptyView)
            if (needRequestSuccessScrollBottom) rvList.scrollToPosition(0)
        } else {
            dataList.addAll(rows)
            adapter.setList(dataList)
        }
        // An empty page is the oldest end of the room: nothing more to pull.
        if (it.isEmpty()) setCanRefreshOrLoadMore(false)
    }

    override fun onFailed(pageNum: Int) {
        // Older pages come by pulling down (a refresh here), so that pull ends too.
        if (pageNum != START_PAGE_NUM) srlContent.finishRefresh(false)
        super.onFailed(pageNum)
    }

    /**
     * The newest page again, from the start.
     */
    private fun reloadNewest() {
        dataList.clear()
        httpRequest(START_PAGE_NUM)
    }

    private fun sendTextMessage() {
        val text = etInput.text.toString().trim()
        if (text.isEmpty()) return
        val user = UserManager.getInstance().user ?: return
        // A hidden profile cannot talk in the rooms: offer to show it again first.
        if (user.hidden == 1 || user.hiddenGender > 0) {
            CustomAlertDialog(
                requireContext(),
                content = string(R.string.tip_chat_room_hidden_profile),
                rightText = string(R.string.label_unhide),
                leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
                rightAction = CreateAdapterHiddenGenderAction(this),
                leftAction = {}
            ).show()
            return
        }
        val json = JSONObject()
            .put("type", groupSendMessageType)
            .put("group_type", roomGroupType)
            .put("group_id", imGroupId)
            .put("content", text)
            .put("msg_type_id", MessageTypeIdEnum.TEXT.value)
            .put("msg_no", UUID.randomUUID().toString())
        if (roomGroupType == MessageRoomType.ANONYMOUS.value) {
            json.put("anonymous_name", chatRoomAnonymousName)
            json.put("anonymous_avatar", chatRoomAnonymousAvatar)
        }
        replyTo?.let {
            json.put("msg_type_id", MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value)
            json.put("reply_message_id", it.messageId)
            json.put("reply_to_user_id", it.fromUser)
            json.put("reply_to_name", it.toName)
            json.put("reply_content", it.content)
            json.put("reply_image_url", it.imageUrl)
        }
        if (WsManager.getDefault()?.sendMessage(json.toString()) == true) {
            etInput.setText("")
            clearReply()
        } else {
            ToastUtils.textToast(string(R.string.tips_im_unreachable))
        }
    }

    /**
     * Starts a reply to a message: the reply bar shows what is answered until the next send.
     */
    fun sendReplyMessage(
        content: String,
        messageId: String,
        msgFromUser: String,
        msgReplyToAnonymousName: String,
        imageUrl: String
    ) {
        replyTo = ReplyInfo(content, messageId, msgFromUser, msgReplyToAnonymousName, imageUrl)
        val shown = if (imageUrl.isNotEmpty() && content.isEmpty()) string(R.string.label_reply_image) else content
        tvReplyContent.text = if (msgReplyToAnonymousName.isEmpty()) shown else "$msgReplyToAnonymousName: $shown"
        llReply.visible()
        etInput.requestFocus()
        etInput.showInputMethod()
    }

    private fun clearReply() {
        replyTo = null
        llReply.gone()
    }

    /**
     * Takes back one of the user's own messages.
     */
    fun unsendMessage(messageId: String) {
        val json = JSONObject()
            .put("type", MessageTypeEnum.RECALL.value)
            .put("group_type", roomGroupType)
            .put("group_id", imGroupId)
            .put("msg_id", messageId)
            .put("msg_no", UUID.randomUUID().toString())
        if (WsManager.getDefault()?.sendMessage(json.toString()) != true) {
            ToastUtils.textToast(string(R.string.tips_im_unreachable))
        }
    }

    fun doReport(entity: ChatMessageViewEntity) {
        go("/setting/report_feedback") {
            withString("user_id", entity.sender.profile.userId)
            withString("report_attach_id", entity.historyId)
        }
    }

    fun doBlock(entity: ChatMessageViewEntity) {
        val userId = entity.sender.profile.userId
        BlockUserDialog(
            requireContext(),
            { reason -> DoBlockAction(userId, this).invoke(reason ?: "") },
            { doReport(entity) }
        ).show()
    }

    private fun openSender(entity: ChatMessageViewEntity) {
        val profile = entity.sender.profile
        if (profile.userId.isEmpty() || profile.userId == UserManager.getInstance().user?.userId) return
        if (goProfile) {
            goProfile(userId = profile.userId, pageFrom = "Message_Chat_Room")
        } else {
            CustomAlertDialog(
                requireContext(),
                content = string(R.string.tip_request_anonymous_profile, entity.anonymousName),
                rightText = string(R.string.label_send_request),
                leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
                rightAction = { requestAccessProfile(profile.userId, entity.anonymousName, null) },
                leftAction = {}
            ).show()
        }
    }

    /**
     * The menu of a message: copy, reply and (own messages) unsend; report and block the sender of
     * someone else's message. An own picture offers copy and recall.
     */
    private fun showMessageMenu(anchor: View, entity: ChatMessageViewEntity) {
        if (entity.isRecalled) return
        val mine = entity.sender.profile.userId == UserManager.getInstance().user?.userId
        val content = Ref.ObjectRef<String>().apply { element = entity.content }
        val messageId = Ref.ObjectRef<String>().apply { element = entity.historyId }
        val root = LayoutInflater.from(requireContext())
            .inflate(R.layout.popup_chat_room_message_menu, null as ViewGroup?) as LinearLayout
        val menuViews = listOf(R.id.ll_copy, R.id.ll_unsent, R.id.ll_reply, R.id.copy, R.id.recall, R.id.chatRoomReport, R.id.chatRoomBlock)
            .associateWith { root.findViewById<View>(it) }
        val ownPicture = mine && entity.msgTypeId == MessageTypeIdEnum.IMAGE.value
        val shown = when {
            ownPicture -> setOf(R.id.copy, R.id.recall)
            mine -> setOf(R.id.ll_copy, R.id.ll_unsent, R.id.ll_reply)
            else -> setOf(R.id.ll_copy, R.id.ll_reply, R.id.chatRoomReport, R.id.chatRoomBlock)
        }
        val menuClick = CreateAdapterMessageMenuClick(
            this, content, messageId,
            Ref.ObjectRef<String>().apply { element = entity.sender.profile.userId },
            Ref.ObjectRef<String>().apply {
                element = if (roomGroupType == MessageRoomType.ANONYMOUS.value) entity.anonymousName else entity.sender.profile.username
            },
            Ref.ObjectRef<String>().apply { element = entity.url }
        )
        val copyRecallClick = CreateAdapterCopyRecallClick(this, content, messageId)
        val reportBlockClick = CreateAdapterReportBlockClick(this, entity)
        menuViews.forEach { (id, view) ->
            view.visible(id in shown)
            view.setOnClickListener { v ->
                menuPopup?.dismiss()
                when (id) {
                    R.id.copy, R.id.recall -> copyRecallClick(v)
                    R.id.chatRoomReport, R.id.chatRoomBlock -> reportBlockClick(v)
                    else -> menuClick(v)
                }
            }
        }
        menuPopup?.dismiss()
        menuPopup = PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            isOutsideTouchable = true
            showAsDropDown(anchor, 0, 0, Gravity.START)
        }
    }

    /**
     * A message arrived in a room of this type: show the newest page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveChatRoomMsgEvent(event: ReceiveChatRoomMsgEvent) {
        if (event.roomGroupType == roomGroupType && isAdapterInitialized() && !isRequest()) {
            reloadNewest()
        }
    }

    /**
     * A user was blocked: their messages leave the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (event.isBlocked != 1 || !isAdapterInitialized()) return
        val kept = dataList.filter { it.item.sender.profile.userId != event.userId }
        if (kept.size != dataList.size) {
            dataList.clear()
            dataList.addAll(kept)
            adapter.setList(dataList)
        }
    }

    /** A room message or unsend the chat socket hands out becomes a [ReceiveChatRoomMsgEvent] for its room type. */
    private val roomSocketListener = object : WsStatusListener() {
        override fun <T : Any?> onMessage(text: String?, data: T) {
            val frame = runCatching { JSONObject(text.orEmpty()) }.getOrNull() ?: return
            val kinds = setOf(MessageTypeEnum.SAY_TO_GROUP.value, MessageTypeEnum.SAY_TO_ANONYMOUS_GROUP.value, MessageTypeEnum.RECALL.value)
            val groupType = frame.optString("groupType")
            if (frame.optString("type") in kinds && groupType == roomGroupType) {
                view?.post { EventBusHelper.post(ReceiveChatRoomMsgEvent(groupType)) }
            }
        }
    }

    override fun onDestroyView() {
        WsManager.getDefault()?.removeListener(roomSocketListener)
        menuPopup?.dismiss()
        if (this::etInput.isInitialized) hiddenInputMethod()
        super.onDestroyView()
    }
}

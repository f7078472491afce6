/*
 * Shows the signed-in user's conversation list and keeps it in step with the chat WebSocket. Each
 * incoming frame is sorted by its type and turned into database writes through
 * MessageUsersViewModel, changes to the global unread badge in BadgeManager, local notifications
 * or a warning dialog. Pages from the chat API are also written into the local database, and the
 * adapter is redrawn only from the view model's chatUsersList LiveData, not from the response
 * itself. Row taps arrive through one click listener, and EventBus events posted elsewhere change
 * drafts, pins, backgrounds, match state and unread counts. The view model is taken from the
 * parent fragment in initListView, before EventBus registration, and both the socket listener and
 * the EventBus registration are undone in onDestroy.
 */
package com.ralrofen.message.fragment

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.MessageVideoStatusEnum
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.ChatPinTopEvent
import com.ralrofen.common.event.ChatSaveDraftEvent
import com.ralrofen.common.event.ClearConversationChatBackgroundEvent
import com.ralrofen.common.event.MessageUnHideEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.SetChatBackgroundEvent
import com.ralrofen.common.event.SharePrivatePhotoEvent
import com.ralrofen.common.event.UpdateConversationItemUnReadNumber
import com.ralrofen.common.event.UpdateHideFromSearchEvent
import com.ralrofen.common.event.UpdateTeamChannelEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.MainTabClickNotification
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.PaymentPlanManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.notification.NotificationUtil
import com.ralrofen.common.notification.PushEnum
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.router.provider.MessageProvider
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.ConversationSwipeMenuLayout
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.fixInputMethodManagerLeak
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.R
import com.ralrofen.message.ChatBackgroundListManager
import com.ralrofen.message.DeleteConversationEvent
import com.ralrofen.message.DeleteConversationFromSearchEvent
import com.ralrofen.message.TopReminder
import com.ralrofen.message.UpdateConversationEvent
import com.ralrofen.message.activity.ChatActivity
import com.ralrofen.message.activity.ChatBubbleActivity
import com.ralrofen.message.activity.ChatOutAppActivity
import com.ralrofen.message.adapter.ChatListProviderMultiAdapter
import com.ralrofen.message.adapter.OnConversationItemClickListener
import com.ralrofen.message.adapter.diffUtil.DiffChatUsersCallback
import com.ralrofen.message.db.MessageUsers
import com.ralrofen.message.db.MessageUtil
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.entity.CommonMessageResponseEntity
import com.ralrofen.message.entity.MessageReportRead
import com.ralrofen.message.msgenum.ConversationClickEnum
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.msgenum.NotificationCategoryEnum
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.viewmodel.MessageMoneyTipCloseViewModel
import com.ralrofen.message.viewmodel.MessageUsersViewModel
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import io.reactivex.Flowable
import ok.WsManager
import ok.listener.WsStatusListener
import okhttp3.Response
import okio.ByteString
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Inherited members used below (srlContent, adapter, dataList, pageNum, emptyView, loadingView,
 * errorView, httpRequest) come from BaseListFragment. This class supplies the request, the
 * adapter, the empty view and the success and failure callbacks that the base class calls.
 */
class ConversationFragment : BaseListFragment<ChatUsersListEntity>() {

    companion object {
        /**
         * The ERROR branch of the socket listener logs under the same text, written there as a
         * literal.
         */
        const val TAG = "ConversationFragmentWs"
    }

    /**
     * Both flags are read in onResume, where either one causes page 1 to be requested again. This
     * one is set from UpdateHideFromSearchEvent.isHide; isRefreshList is set when an
     * UpdateUserStateEvent reports isBlocked == 0.
     */
    private var isRefreshBoostsList = false
    private var isRefreshList = false

    /**
     * Assigned in initListView from the parent ConversationAndUnreadMessageFragment. Any use
     * before that throws, which is why clearConversationChatBackgroundEvent checks isInitialized
     * first.
     */
    lateinit var messageUsersViewModel: MessageUsersViewModel
    private val mTopReminder: TopReminder by bind(R.id.mTopReminder)
    private val clMessageBottomTip: View by bind(R.id.clMessageBottomTip)
    /**
     * Scoped to the parent fragment, so every fragment that asks with the same owner shares one
     * hideFooterTip value. Closing the footer tip here is therefore seen by all of them, and it
     * survives this fragment's view being rebuilt.
     */
    private val messageMoneyTipCloseViewModel by viewModels<MessageMoneyTipCloseViewModel>(
        ownerProducer = { requireParentFragment() }
    )

    /**
     * Maps roomId to a private-album access value. A PRIVATE_ALBUM_REQUEST message stores 2 for
     * its room. conversationItemClickLogic copies the value into canAccessMyPrivate when that room
     * is opened and then removes the entry, so it applies to one open only. The map lives only in
     * memory.
     */
    private val map = HashMap<String, Int>()
    /**
     * Starts from the current badge LiveData, or 0 when it has no value yet. The badge observer in
     * initListView keeps it current, and createEmptyView uses it to choose the liked-me empty
     * view.
     */
    private var likedMeWithoutMatched =
        BadgeManager.getInstance().badgeLiveData.value?.likedMeWithoutMatched ?: 0


    /**
     * The one listener passed to ChatListProviderMultiAdapter, which reports every row action
     * through it. Enum values not listed here are ignored.
     */
    private val onConversationItemClickListener = object : OnConversationItemClickListener {
        override fun onItemClick(
            adapter: BaseQuickAdapter<*, *>?,
            view: View,
            position: Int,
            type: ConversationClickEnum
        ) {
            when (type) {

                ConversationClickEnum.CONVERSATION_UNPIN -> doCancelPinUp(position)

                ConversationClickEnum.CONVERSATION_PIN -> doPinUp(position)

                ConversationClickEnum.CONVERSATION_ITEM -> conversationItemClickLogic(position)

                ConversationClickEnum.CONVERSATION_DELETE -> {
                    // A delete needs the adapter to find the row view and the item, so a null
                    // adapter drops the tap.
                    if (adapter != null) {
                        deleteConversationItem(adapter, position)
                    }
                }

                else -> {}
            }
        }
    }


    /**
     * Installed in initCheckWebSocketConnect and removed in onDestroy. Status callbacks drive
     * mTopReminder; onMessage handles the parsed frames.
     */
    private val wsSocketListener: WsStatusListener = object : WsStatusListener() {

        override fun onOpen(response: Response) {
            super.onOpen(response)
            mTopReminder.dismiss()
            // Turns refresh and load more back on. onFailed turns them off after a failed page-1
            // request, so this open is what makes the list pullable again.
            setCanRefreshOrLoadMore(true)
        }

        override fun onConnecting() {
            super.onConnecting()
            // Connecting and reconnecting both use theme 3 with the connecting text. Disconnect
            // and failure use theme 2 with the unreachable text.
            mTopReminder.theme = 3
            mTopReminder.show(string(R.string.tips_connecting), false, true) {}
        }

        override fun onReconnect() {
            super.onReconnect()
            mTopReminder.theme = 3
            mTopReminder.show(string(R.string.tips_connecting), false, true) {}
        }

        override fun onDisconnect() {
            super.onDisconnect()
            mTopReminder.theme = 2
            mTopReminder.show(string(R.string.tips_im_unreachable), false, true) {}
        }

        // data is the parsed frame; anything that is not a CommonMessageResponseEntity is ignored.
        // Types are checked one after another, and every branch except REACTION returns, so a
        // REACTION frame goes on through the later type checks.
        override fun <T : Any?> onMessage(message: String, data: T) {
            if (data is CommonMessageResponseEntity) {
                val responseEntity: CommonMessageResponseEntity = data

                // Nothing else in a CONNECTED frame is used; only imClientId is kept in
                // preferences.
                if (responseEntity.type == MessageTypeEnum.CONNECTED.value) {
                    //保存服务端下发的 clientId
                    SharedPreferenceUtil.put("client_id", responseEntity.imClientId)
                    return
                }

                // The WS_NOTIFICATION event is logged for every notification before its category
                // is checked. Each known category returns after it is handled, and categories not
                // listed are dropped at the final return.
                if (responseEntity.type == MessageTypeEnum.NOTIFICATION.value) {
                    AnalysisHelper.logEvent("WS_NOTIFICATION")
                    // A TID_CHANGE only counts when it names the current user. It reloads the
                    // payment plan only when neither the half-price nor the bisexual-day promotion
                    // is running, and it returns in both cases so that no later category check
                    // sees it.
                    if (NotificationCategoryEnum.TID_CHANGE.value == responseEntity.category
                        && responseEntity.userId == UserManager.getInstance().user?.userId
                    ) {
                        AnalysisHelper.logEvent("APPS_FLYER_NOTIFICATION")
                        if (!PaymentPlanManager.getInstance().isHalfPricePromoing && !PaymentPlanManager.getInstance().isBisexualDayPromoing)
                        {
                            AnalysisHelper.logEvent("APPS_FLYER_NOTIFICATION_TID_CHANGE")
                            initPaymentPlan()
                        }
                        return
                    }

                    if (NotificationCategoryEnum.VERIFIED.value == responseEntity.category) {
                        // Asks UserManager to request the profile again, passing this fragment.
                        UserManager.getInstance().requestProfileInfo(this@ConversationFragment)
                        return
                    }

                    if (NotificationCategoryEnum.NOTIFICATION_VISITED.value == responseEntity.category) {
                        // Both in-app notification preferences default to true, so these
                        // notifications are sent unless the user has turned them off.
                        if (SharedPreferenceUtil.get("KEY_IN_APP_NOTIFICATION_VIEWED_YOU", true))
                            localMsgNotification(responseEntity)
                        return
                    }

                    if (NotificationCategoryEnum.NOTIFICATION_LIKED.value == responseEntity.category) {
                        if (SharedPreferenceUtil.get("KEY_IN_APP_NOTIFICATION_LIKES_YOU", true))
                            localMsgNotification(responseEntity)
                        return
                    }
                    return
                }

                if (responseEntity.type == MessageTypeEnum.RECALL.value) {
                    updateRecallMessageContent(responseEntity)
                    return
                }

                // A chat message takes two steps. The message row is written or updated first,
                // then the conversation row's summary, unread count and notification are handled.
                // Both steps go through view model calls that take callbacks.
                if (responseEntity.type == MessageTypeEnum.SAY.value) {

                    //收到一条消息，先插入到数据库
                    updateConversationDatabase(responseEntity)
                    //更新会话列表最新的一条消息文本
                    updateLastMessage(responseEntity)

                    if (responseEntity.typeId == MessageTypeIdEnum.PRIVATE_ALBUM_REQUEST.value) {
                        // Stores 2 for this room. The value is applied to the conversation item
                        // the next time this room is opened from the list.
                        map[responseEntity.roomId] = 2
                    }
                    return
                }

                if (responseEntity.type == MessageTypeEnum.REACTION.value) {
                    // There is no return after this call, so the frame goes on through the type
                    // checks below.
                    receiveAndUpdateReaction(responseEntity)
                }


                if (responseEntity.type == MessageTypeEnum.ERROR.value) {//消息发送失败
                    Flog.d("ConversationFragmentWs", "MessageTypeEnum.ERROR.value:$message")
                    // Only these three error codes change a local message's status. When any chat
                    // screen is in the stack, this fragment leaves the status alone.
                    if (responseEntity.code == 30001029 || responseEntity.code == 30003002 ||
                        responseEntity.code == 30003023
                    ) {
                        if (!chatActivityInStack()) {
                            // Passes the raw text of the frame, not responseEntity; the helper
                            // parses it again.
                            sendDataErrorChangeMessageStatus(message)
                        }
                    }

                    return
                }

                if (responseEntity.type == MessageTypeEnum.VIEW_DETECT_IMG.value) {
                    // Sets the detected status of this messageId to 2 through the view model.
                    messageUsersViewModel.updateDetectedStatus(
                        responseEntity.messageId,
                        2
                    )
                    return
                }

                if (responseEntity.type == MessageTypeEnum.POPUP_NOTIFICATION.value) {//弹窗提示
                    // Only a USER_WARNING popup opens a dialog; other popup categories are
                    // dropped.
                    if (responseEntity.category == NotificationCategoryEnum.USER_WARNING.value) {
                        showUserWarningDialog(responseEntity.title, responseEntity.content)
                    }
                    return
                }


            }
        }


        // Binary frames and the closing and closed callbacks only call the base listener, so the
        // reminder changes only through onDisconnect and onFailure.
        override fun onMessage(bytes: ByteString) {
            super.onMessage(bytes)
        }

        override fun onClosing(code: Int, reason: String) {
            super.onClosing(code, reason)
        }

        override fun onClosed(code: Int, reason: String) {
            super.onClosed(code, reason)
        }

        override fun onFailure(t: Throwable, response: Response?) {
            super.onFailure(t, response)
            mTopReminder.theme = 2
            // Same theme and text as onDisconnect; only the third argument to show differs.
            mTopReminder.show(string(R.string.tips_im_unreachable), false, false) {}
        }
    }

    override fun initView(root: View) {
        super.initView(root)
        initClickListener()
    }

    private fun initClickListener() {
        // Setting hideFooterTip to true makes the observer in initData hide clMessageBottomTip.
        // Because the view model belongs to the parent, the tip stays closed for as long as the
        // parent keeps that view model.
        findViewById<View>(R.id.ivDeleteBottomTip).click { messageMoneyTipCloseViewModel.hideFooterTip.value = true }

    }

    /**
     * 判断 Chat_Activity 是否在打开状态
     */
    private fun chatActivityInStack(): Boolean {
        // Scans the whole activity stack, not just the top. A chat screen hidden behind other
        // activities still counts. ChatActivity is matched by a literal simple name; the other two
        // are matched by their class names.
        val activityList = ActivityStackManager.getInstance().activityStack
        for (activity in activityList) {
            if (activity.javaClass.simpleName == "ChatActivity"
                || activity.javaClass.simpleName == ChatBubbleActivity::class.java.simpleName
                || activity.javaClass.simpleName == ChatOutAppActivity::class.java.simpleName
            ) {
                //如果存在返回TRUE
                return true
            }
        }
        return false
    }


    /**
     * 判断是否为当前用户发送的消息
     */
    fun isSender(fromUid: String?): Boolean {
        // Compares with the signed-in user's id. With no user, the left side is null, so the
        // result is true only when fromUid is also null.
        return UserManager.getInstance().user?.userId == fromUid
    }

    /**
     * 判断栈中第一个聊天页面（app 模式或 bubble 模式）是否正在与该用户聊天
     */
    private fun chatActivityIsOpenByTheUserId(userID: String): Boolean {
        // Unlike chatActivityInStack, this returns on the first ChatActivity or ChatBubbleActivity
        // found in the order activityStack gives them, and it ignores ChatOutAppActivity. If that
        // first chat screen belongs to another user, the result is false even when a later one
        // matches userID.
        val activityList = ActivityStackManager.getInstance().activityStack
        for (activity in activityList) {
            if (activity.javaClass.simpleName == "ChatActivity") {
                return (activity as ChatActivity).chatUserId == userID
            }
            if (activity.javaClass.simpleName == ChatBubbleActivity::class.java.simpleName) {
                return (activity as ChatBubbleActivity).userId == userID
            }
        }
        return false
    }

    /**
     * 消息发送失败时，更新本地消息的状态
     */
    private fun sendDataErrorChangeMessageStatus(errorResponse: String) {
        try {
            // Parsing errors are logged and swallowed, so a bad frame changes nothing. The status
            // is only marked SEND_FAILED when the frame carries a non-empty localId, because that
            // id is how the pending local message is found.
            val responseEntity = JsonUtil.fromJson(
                errorResponse,
                CommonMessageResponseEntity::class.java
            )
            if (responseEntity.localId.isNotEmpty())
                messageUsersViewModel.updateConversationMessageByLocalId(
                    responseEntity.messageId,
                    responseEntity.localId,
                    MessageStatusEnum.SEND_FAILED.value,
                    responseEntity.roomId
                )
        } catch (e: Exception) {
            Flog.e(e.message)
        }
    }

    /**
     * 更新会话列表最新的一条消息文本
     */
    private fun updateLastMessage(responseEntity: CommonMessageResponseEntity) {

        //查询会话列表数据库
        messageUsersViewModel.getAllChatUsers { userList ->
            val chatUsers = userList.let { MessageUtil.messageUserToChatUser(it) }

            // chatUserItem starts as a blank placeholder and is replaced by the matching stored
            // row. chatUserExists records whether a match was found. userIdParam holds the other
            // party: fromUid for incoming messages and toUid for this user's own messages. It is
            // used only when the row has to be fetched from the server.
            var chatUserItem = ChatUsersListEntity()
            var userIdParam = responseEntity.fromUid

            var chatUserExists = false
            // For this user's own messages, the row is found by toUid and the unread count is
            // never raised.
            if (isSender(responseEntity.fromUid)) {
                userIdParam = responseEntity.toUid
                //如果是发送者 ,则 responseEntity.toUid 查找目标的user
                for (entity in chatUsers) {
                    if (entity.userId == responseEntity.toUid) {
                        chatUserItem = entity
                        chatUserExists = true
                        break
                    }
                }
            } else {
                //查找source Id
                for (entity in chatUsers) {
                    if (entity.userId == responseEntity.fromUid) {
                        chatUserItem = entity
                        chatUserExists = true
                        //已打开与该用户的聊天页面时，不累计未读消息数量
                        if (!chatActivityInStack()) {//如果chat页面不在栈中
                            if (responseEntity.typeId == MessageTypeIdEnum.MESSAGE_TYPE_TRTC.value) {
                                if (responseEntity.xInfoLocalStatus().status == MessageVideoStatusEnum.UNKNOWN.value) {
                                    chatUserItem.newMessageCnt++ //会话列表item 增加未读消息
                                }
                            } else {
                                chatUserItem.newMessageCnt++ //会话列表item 增加未读消息
                            }


                        } else if (!chatActivityIsOpenByTheUserId(entity.userId)) {
                            if (responseEntity.typeId == MessageTypeIdEnum.MESSAGE_TYPE_TRTC.value) {
                                if (responseEntity.xInfoLocalStatus().status == MessageVideoStatusEnum.UNKNOWN.value) {
                                    chatUserItem.newMessageCnt++ //会话列表item 增加未读消息
                                }
                            } else {
                                chatUserItem.newMessageCnt++ //会话列表item 增加未读消息
                            }
                        }


                        break
                    }
                }
            }

            /**
             * 接收者且未打开与对方的chat页面时，增加消息角标
             */
            if (chatUserExists) {
                // Applies the same rule to the global newMessage badge, which becomes its current
                // value plus one. For example, 4 becomes 5. If the badge LiveData has no value
                // yet, 0 is written instead.
                if (!isSender(responseEntity.fromUid)) {
                    if (!chatActivityInStack() || !chatActivityIsOpenByTheUserId(responseEntity.fromUid)) {
                        if (responseEntity.typeId == MessageTypeIdEnum.MESSAGE_TYPE_TRTC.value) {
                            if (responseEntity.xInfoLocalStatus().status == MessageVideoStatusEnum.UNKNOWN.value) {
                                BadgeManager.getInstance()
                                    .changeValueBadges(
                                        if (BadgeManager.getInstance().badgeLiveData.value != null) BadgeManager.getInstance().badgeLiveData.value!!.newMessage + 1 else 0,
                                        "type_new_message"
                                    )
                            }
                        } else {
                            BadgeManager.getInstance()
                                .changeValueBadges(
                                    if (BadgeManager.getInstance().badgeLiveData.value != null) BadgeManager.getInstance().badgeLiveData.value!!.newMessage + 1 else 0,
                                    "type_new_message"
                                )
                        }

                    }
                }

                // x_info is copied onto the row before the summary text is chosen. For a TRTC
                // message the summary text is left as it was and only logged.
                chatUserItem.x_info = responseEntity.x_info

                //更新会话列表的文本(区别类型)
                when (responseEntity.typeId) {
                    MessageTypeIdEnum.IMAGE.value -> chatUserItem.lastMessage =
                        string(R.string.summary_image)

                    MessageTypeIdEnum.VOICE.value -> chatUserItem.lastMessage =
                        string(R.string.summary_audio)

                    MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value -> chatUserItem.lastMessage =
                        string(R.string.summary_sticker)
                    MessageTypeIdEnum.WINK.value -> chatUserItem.lastMessage =
                        responseEntity.content
                    MessageTypeIdEnum.MESSAGE_TYPE_UN_KNOW.value -> chatUserItem.lastMessage =
                        string(R.string.summary_unknown_message)

                    MessageTypeIdEnum.MESSAGE_TYPE_TRTC.value -> {
                        Flog.e("MESSAGE_TYPE_T R T C :" + chatUserItem.newMessageCnt + "_" + chatUserItem)

                    }
                    MessageTypeIdEnum.MESSAGE_TYPE_INVITE_COMPANION.value -> chatUserItem.lastMessage =
                        string(R.string.chat_companion_invite)
                    else -> {
                        //发送者显示正常的文本内容，不进行处理
                        chatUserItem.lastMessage =
                            if (isSender(responseEntity.fromUid)) responseEntity.content else {
                                StringUtils.deleteSugar(responseEntity.content)
                            }
                    }
                }

                // These fields describe the newest message. messageType holds typeId as a string,
                // and createMessageNotification compares it against typeId strings.
                chatUserItem.created = responseEntity.time
                chatUserItem.messageType = responseEntity.typeId.toString()

                if (responseEntity.typeId == MessageTypeIdEnum.MATCH.value) {
                    // A MATCH message marks both sides as liked on the stored row.
                    chatUserItem.liked = 1
                    chatUserItem.likedMe = 1
                }
                // my own "album shared" (9) answers the request: the row written back keeps the access even when it was read before the answer's own write
                if (responseEntity.typeId == MessageTypeIdEnum.ACCEPT_PRIVATE_ALBUM_REQUEST.value && isSender(responseEntity.fromUid)) {
                    chatUserItem.canAccessMyPrivate = 1
                }
                chatUserItem.lastHistoryId = responseEntity.messageId
                chatUserItem.lastMessageSenderId = responseEntity.fromUid

                // Must run before updateConversationItemLastMessage, because it may change the
                // background fields on chatUserItem. The row written next then carries those
                // changes. When the background is not cached, the item is left as it is and a
                // separate request writes the theme later.
                updateChatTheme(responseEntity, chatUserItem)
                //有新消息时，清除草稿
                SharedPreferenceUtil.put(
                    "key_user_msg_draft" + chatUserItem.userId,
                    ""
                )
                // Writes the updated row, and then the same row object is used to build the
                // notification.
                updateConversationItemLastMessage(chatUserItem)

                createMessageNotification(chatUserItem, isSender(responseEntity.fromUid))
            } else {
                //会话列表没有这条会话数据时，先请求该会话数据
                val prof_id = userIdParam
                // The conversation is not stored yet, so it is fetched from the server and
                // inserted. Then the whole method runs again for the same frame, so the branch
                // above can update the new row. A failed request is only logged and the frame is
                // dropped.
                ChatApiService.chat_api.chatUser(prof_id)
                    .compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber(
                        this@ConversationFragment,
                        onSuccess = { chatUser: ChatUsersListEntity ->
                            messageUsersViewModel.insertMessageUsersList(
                                MessageUtil.chatUserToMessageUser(listOf(chatUser))
                            )
                            updateLastMessage(responseEntity)
                        },
                        onFailed = {
                            Flog.e(it.message)
                        },
                        onException = {}
                    ))
            }
        }
    }


    /**
     * 收到对方的新消息时发送本地通知（bubble 或普通通知）
     */
    fun createMessageNotification(chatUserItem: ChatUsersListEntity, isSender: Boolean) {
        // The need_chat_bubble resource chooses between the bubble notification path and the plain
        // notification path below.
        if (boolean(com.ralrofen.common.R.bool.need_chat_bubble)) {
            /**
             * app 在后台，或在前台但未打开chat页面且不在会话tab时提示
             */
            if (!isSender &&
                (
                        (!AppUtil.isAppOnForeground())
                                ||
                                (AppUtil.isAppOnForeground()
                                        && !chatActivityInStack() && PageManger.getInstance().isConversationTab.value == false)
                        )
            ) {

                var title = ""
                var message: String =
                    when (chatUserItem.messageType ?: "") {
                        MessageTypeIdEnum.IMAGE.value.toString() -> string(
                            R.string.push_image_receive,
                            chatUserItem.username
                        )
                        MessageTypeIdEnum.VOICE.value.toString() -> string(
                            R.string.push_audio_receive,
                            chatUserItem.username
                        )
                        MessageTypeIdEnum.TEXT.value.toString() -> {
                            title = chatUserItem.username.uppercase()
                            StringUtils.deleteSugar(chatUserItem.lastMessage)
                        }
                        MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value.toString(), MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value.toString() -> string(
                            R.string.push_sticker_receive,
                            chatUserItem.username
                        )
                        else -> ""
                    }
                if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message)) {
                    return
                }
                if (message.isEmpty()) {
                    // The regex joins runs of two or more line breaks, including lines holding
                    // only whitespace, into "\r\n\n". For example "a\n \n\nb" becomes "a\r\n\nb",
                    // while a single "\n" is kept as it is.
                    message = StringUtils.deleteSugar(
                        chatUserItem.lastMessage.replace(
                            Regex("(\\r?\\n(\\s*\\r?\\n)+)"),
                            "\r\n\n"
                        )
                    )
                }
                //chat 页面未打开前，模拟创建点击事件
                val chatUsersCurrentItemDataExtra: MutableMap<String, Any?> = mutableMapOf()
                // These extras copy what a chat opened from the list receives. The
                // "Offline_Push_bubble" source is one of the values
                // onUpdateConversationItemUnReadNumber treats as a push open, which delays the
                // unread reset.
                chatUsersCurrentItemDataExtra["userId"] = chatUserItem.userId
                chatUsersCurrentItemDataExtra["userName"] =
                    StringUtils.deleteSugar(chatUserItem.username.uppercase())
                chatUsersCurrentItemDataExtra["roomId"] = chatUserItem.roomId
                // && binds tighter than ||. The avatar is shown when the profile is not hidden,
                // blockedMe is not 1 and status is 1, or always for support and team-channel
                // conversations. Otherwise it is null.
                chatUsersCurrentItemDataExtra["avatarUrl"] =
                    if (!chatUserItem.isHideProfile && chatUserItem.blockedMe != 1 && chatUserItem.status == 1 || chatUserItem.isSupport || chatUserItem.isTeamChannel) chatUserItem.avatar else null
                chatUsersCurrentItemDataExtra["newMessageCnt"] = chatUserItem.newMessageCnt.toString()
                chatUsersCurrentItemDataExtra["chat_user_open_from"] = "Offline_Push_bubble"
                val pushData: HashMap<String, String> = HashMap()
                pushData["type"] = PushEnum.Message.pushType
                pushData["title"] = chatUserItem.username.uppercase()
                pushData["message"] = message
                pushData["extra"] = JsonUtil.toJson(chatUsersCurrentItemDataExtra)
                pushData["chatUserItem"] = JsonUtil.toJson(chatUserItem)
                //消息bubble 通知
                NotificationUtil.showMessageOfflineNotification(pushData)
            }

        } else {
            //消息通知
            val newMessagePushEnable =
                SharedPreferenceUtil.get("KEY_IN_APP_NOTIFICATION_NEW_MSG", true)
            val profileAvatar =
                if (!chatUserItem.isHideProfile && chatUserItem.blockedMe != 1 && chatUserItem.status == 1 || chatUserItem.isSupport || chatUserItem.isTeamChannel) chatUserItem.avatar else null
            val canPushLocalMsg =
                newMessagePushEnable && !chatActivityInStack() && (!profileAvatar.isNullOrEmpty())
            if ((!AppUtil.isAppOnForeground() || canPushLocalMsg) && !isSender) {

                var title = ""
                var message: String =
                    when (chatUserItem.messageType ?: "") {
                        MessageTypeIdEnum.IMAGE.value.toString() -> string(
                            R.string.push_image_receive,
                            chatUserItem.username
                        )
                        MessageTypeIdEnum.VOICE.value.toString() -> string(
                            R.string.push_audio_receive,
                            chatUserItem.username
                        )
                        MessageTypeIdEnum.TEXT.value.toString() -> {
                            title = chatUserItem.username.uppercase()
                            StringUtils.deleteSugar(chatUserItem.lastMessage)
                        }
                        MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value.toString(), MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value.toString() -> string(
                            R.string.push_sticker_receive,
                            chatUserItem.username
                        )
                        else -> ""
                    }
                if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message)) {
                    return
                }
                if (message.isEmpty()) {
                    // Unlike the bubble path, this fallback text is not passed through
                    // StringUtils.deleteSugar.
                    message = chatUserItem.lastMessage.replace(
                        Regex("(\\r?\\n(\\s*\\r?\\n)+)"),
                        "\r\n\n"
                    )
                }
                val chatUsersCurrentItemDataExtra: MutableMap<String, Any?> = mutableMapOf()
                chatUsersCurrentItemDataExtra["userId"] = chatUserItem.userId
                chatUsersCurrentItemDataExtra["userName"] =
                    StringUtils.deleteSugar(chatUserItem.username.uppercase())
                chatUsersCurrentItemDataExtra["roomId"] = chatUserItem.roomId
                // A null avatar is turned into the text "null" by toString. canPushLocalMsg is
                // passed along as "true" or "false".
                chatUsersCurrentItemDataExtra["avatarUrl"] = profileAvatar.toString()
                chatUsersCurrentItemDataExtra["newMessageCnt"] =
                    chatUserItem.newMessageCnt.toString()
                chatUsersCurrentItemDataExtra["canPushLocalMsg"] = canPushLocalMsg.toString()
                chatUsersCurrentItemDataExtra["chatUserItem"] = JsonUtil.toJson(chatUserItem)

                val pushData: HashMap<String, String> = HashMap()
                pushData["type"] = PushEnum.Message.pushType
                // The title here is the cleaned username without uppercase; the bubble path uses
                // the uppercased name.
                pushData["title"] = StringUtils.deleteSugar(chatUserItem.username)
                pushData["message"] = message
                pushData["extra"] = JsonUtil.toJson(chatUsersCurrentItemDataExtra)

                NotificationUtil.showMasonOfflineNotification(pushData)
            }

        }
    }

    /**
     * 更新聊天主题背景图片
     */
    private fun updateChatTheme(
        responseEntity: CommonMessageResponseEntity,
        chatUserItem: ChatUsersListEntity
    ) {
        // A clear-theme message empties both background fields on the item, which the caller then
        // stores.
        if (responseEntity.typeId == MessageTypeIdEnum.MESSAGE_TYPE_CLEAR_CHAT_THEME.value) {
            chatUserItem.backgroundUrl = "" //清除
            chatUserItem.backgroundAttachId = ""
            return

        }
        // The attachId is looked up in the cached background list. When it is found, the item is
        // changed right away and SetChatBackgroundEvent is posted. When it is missing, the
        // background is fetched by fromUid and attachId. On success the first result is written
        // straight to the database through updateChatThemeData and posted as an event. An empty
        // result or a failed request changes nothing.
        if (responseEntity.typeId == MessageTypeIdEnum.MESSAGE_TYPE_CHANGE_CHAT_THEME.value) {
            val chatBackground =
                ChatBackgroundListManager.getInstance().chatBackgroundListEntity.find {
                    responseEntity.attachId == it.attachId
                }
            if (chatBackground == null) {
                ApiService.api.getChatListBackgroundList(
                    responseEntity.fromUid,
                    responseEntity.attachId
                )
                    .compose(RxUtil.ioMain())
                    .subscribe(
                        HttpResultSubscriber(
                            onSuccess = { result: List<ChatBackgroundListEntity> ->
                                if (result.isNotEmpty()) {
                                    val entity = result.first()
                                    messageUsersViewModel.updateChatThemeData(
                                        responseEntity.fromUid,
                                        entity.url,
                                        entity.attachId
                                    )
                                    EventBusHelper.post(SetChatBackgroundEvent(entity))
                                }
                            },
                            onFailed = {},
                            onException = {}
                        )
                    )
                return
            }
            chatUserItem.apply {
                backgroundUrl =
                    chatBackground.url //不管是sender 还是接收方，都更新会话item的主题
                backgroundAttachId = chatBackground.attachId //不管是sender 还是接收方，都更新会话item的主题
            }

            EventBusHelper.post(
                SetChatBackgroundEvent(chatBackground)
            ) //更新本地状态

            return
        }
    }

    /**
     * 消息新增
     */
    private fun updateConversationDatabase(responseEntity: CommonMessageResponseEntity) {
        // Nothing is written here while any chat screen is in the stack. Otherwise there are three
        // cases: call messages go to insertVideoChatConversationItem; this user's own messages
        // with a real localId (non-empty and not "0") are marked SEND_SUCCESS along with the media
        // width and height; everything else is inserted as a new row.
        if (!chatActivityInStack()) {
            if (responseEntity.typeId == MessageTypeIdEnum.MESSAGE_TYPE_TRTC.value) {
                insertVideoChatConversationItem(responseEntity)
            } else if (isSender(responseEntity.fromUid) && responseEntity.localId.isNotEmpty() && responseEntity.localId != "0") {
                //发送者不在chat页面中,更新本地消息的状态
                messageUsersViewModel.updateConversationMessageByLocalId(
                    responseEntity.messageId,
                    responseEntity.localId,
                    MessageStatusEnum.SEND_SUCCESS.value,
                    responseEntity.roomId,
                    responseEntity.width,
                    responseEntity.height
                )
            } else {
                //其他情况新增一条消息记录
                insertConversationItem(responseEntity)
            }
        }
    }

    /**
     * 添加一条新的消息记录到数据库
     */
    private fun insertConversationItem(responseEntity: CommonMessageResponseEntity) {
        // The frame is wrapped in ChatMessageViewEntity and converted to the repository form
        // before the insert.
        val conversationItem: ChatMessageViewEntity = ChatMessageViewEntity(responseEntity)

        messageUsersViewModel.insertConversationItem(
            MessageUtil.chatMessageConvertToMessageRepository(conversationItem)
        )
    }

    /**
     * 处理视频通话消息
     */
    private fun insertVideoChatConversationItem(responseEntity: CommonMessageResponseEntity) {
        // When a call connects, a counter entry keyed by the other party's id is written with 1
        // only if no entry exists yet, so an existing value is never overwritten.
        if (responseEntity.xInfoLocalStatus().status == MessageVideoStatusEnum.CONNECT.value) {//通话接通
            val userId = if (UserManager.getInstance().user?.userId == responseEntity.fromUid) {
                //发出者
                responseEntity.toUid
            } else {//接收者
                responseEntity.fromUid
            }
            if (CacheManager.getInstance().get("TRTC_VIDEO_CHAT_COUNT_$userId") == null) {
                CacheManager.getInstance().put(
                    "TRTC_VIDEO_CHAT_COUNT_$userId", 1,
                    1440
                )
            }
        }

        // For this user's own call messages with UNKNOWN status, only the messageId and content of
        // the local row found by localId are updated. Every other call message replaces the whole
        // row found by messageId.
        if (isSender(responseEntity.fromUid)) {
            if (responseEntity.xInfoLocalStatus().status == MessageVideoStatusEnum.UNKNOWN.value) {
                //更新原来消息的内容
                messageUsersViewModel.updateVideoChatMessageContentByLocalId(
                    responseEntity.messageId,
                    responseEntity.content,
                    responseEntity.localId
                )
            } else {
                //更新整条消息
                updateConversationByMessageId(responseEntity)
            }
        } else {
            //更新整条消息
            updateConversationByMessageId(responseEntity)
            //用户接收别人的视频电话断开连接的消息
            if (responseEntity.xInfoLocalStatus().status == MessageVideoStatusEnum.TERMINATE.value
                || responseEntity.xInfoLocalStatus().status == MessageVideoStatusEnum.REJECT.value
            ) {
                //接收者发送回执
                WsManager.getDefault()?.sendMessage(
                    JsonUtil.toJson(
                        MessageReportRead(
                            userId = responseEntity.fromUid
                        )
                    )
                )
            }
        }
    }

    /**
     * 更新 整条消息 messageId 是唯一的一条消息
     */
    private fun updateConversationByMessageId(responseEntity: CommonMessageResponseEntity) {
        Flog.e("updateConversationByMessageId:$responseEntity")
        // An empty messageId skips everything. Otherwise an existing row is overwritten field by
        // field (userId takes toUid) and stored with updateConversationMessageStatus; a missing
        // row is inserted.
        if (!TextUtils.isEmpty(responseEntity.messageId)) {
            //从数据库当中查询是否有存在
            messageUsersViewModel.getConversationByMessageId(
                responseEntity.messageId
            ) { item ->
                var messageModel = item
                if (messageModel != null) {
                    messageModel.apply {//更新本地数据库的消息的状态
                        roomId = responseEntity.roomId
                        messageId = responseEntity.messageId
                        userId = responseEntity.toUid
                        fromUid = responseEntity.fromUid
                        username = responseEntity.username
                        localId = responseEntity.localId
                        content = responseEntity.content
                        avatar = responseEntity.avatar
                        time = responseEntity.time
                        typeId = responseEntity.typeId
                        status = responseEntity.status
                        x_info = responseEntity.x_info
                    }
                    messageUsersViewModel.updateConversationMessageStatus(
                        messageModel
                    )
                } else {
                    messageModel = ChatMessageViewEntity(responseEntity)
                    //把新的消息记录插入到数据库中
                    messageUsersViewModel.insertConversationItem(
                        MessageUtil.chatMessageConvertToMessageRepository(
                            messageModel
                        )
                    )
                }
            }
        }

    }

    /**
     * 处理对方撤回消息
     */
    private fun updateRecallMessageContent(responseEntity: CommonMessageResponseEntity) {
        // Finds the sender's conversation row. If it still shows unread messages, the global badge
        // goes down by exactly one, whatever the row's count is. The row's count is then set to 0
        // and stored. For example, a row at 3 with badge 7 gives badge 6 and row 0.
        messageUsersViewModel.getAllChatUsers { userList ->
            val chatUsers = userList.let { MessageUtil.messageUserToChatUser(it) }

            chatUsers.find { it.userId == responseEntity.fromUid }
                ?.also {
                    if (it.newMessageCnt > 0) {
                        val badgeValue =
                            BadgeManager.getInstance().badgeLiveData.value?.newMessage ?: 0
                        BadgeManager.getInstance().changeValueBadges(
                            badgeValue - 1,
                            "type_new_message"
                        )
                    }
                    it.newMessageCnt = 0
                }?.run {
                    messageUsersViewModel.updateConversationItemCanChat(this)
                }
        }

        // Only when the need_msg_reaction resource is true. The room id is built from both user
        // ids, and the item stored for that room gets reactionType 0 and is written back with
        // insertConversationItem.
        if (boolean(com.ralrofen.common.R.bool.need_msg_reaction)) {
            //删除表情反应
            val roomId = StringUtils.generateRoomId(responseEntity.fromUid, responseEntity.toUid)
            if (roomId.isNotEmpty()) {
                messageUsersViewModel.getChatListByRoomId(roomId) { item ->
                    item?.let {
                        it.reactionType = 0
                        messageUsersViewModel.insertConversationItem(it)
                    }
                }
            }
        }
    }

    private fun updateConversationItemLastMessage(chatUsersCurrentItemData: ChatUsersListEntity) {
        // upDateLastMessage is also how chatPinTopEvent stores a changed pin flag, so any changed
        // field on a row goes through this call.
        messageUsersViewModel.upDateLastMessage(
            MessageUtil.chatUserToMessageUser(chatUsersCurrentItemData)
        )
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_conversation_list
    }

    override fun initListView() {
        // Casts the parent, so this fragment only works inside
        // ConversationAndUnreadMessageFragment. The cast fails for any other parent. It must stay
        // before EventBus registration and initData, which both use the view model.
        messageUsersViewModel =
            (parentFragment as ConversationAndUnreadMessageFragment).conversationViewModel
        EventBusHelper.register(this)
        initCheckWebSocketConnect()
        // New pages load only on a manual pull, never automatically or when the list is too short
        // to fill the screen.
        srlContent.setEnableAutoLoadMore(false)
        srlContent.setEnableLoadMoreWhenContentNotFull(false)
        initData()
        // The request runs for its effect on the server; every callback is empty.
        getOfflinePushNotification()
        //切换主tab时收起侧滑菜单
        MainTabClickNotification.getInstance().mainPage.observe(this) {
            closeOptionMenu()
        }
        // Keeps likedMeWithoutMatched current. For a non-gold user with a non-zero count, the
        // number in the current empty view is updated in place. If the current empty view has no
        // tv_num, it is rebuilt through refreshEmptyView, so createEmptyView can return the
        // liked-me layout. Gold users get no change here.
        BadgeManager.getInstance().badgeLiveData.observe(this) { entity ->
            likedMeWithoutMatched = entity.likedMeWithoutMatched
            val user = UserManager.getInstance().user
            if (user?.isGold == false && likedMeWithoutMatched != 0) {
                val tvNum: TextView? = emptyView.findViewById<TextView>(R.id.tv_num)
                if (tvNum == null) {
                    refreshEmptyView()
                } else {
                    tvNum.text = likedMeWithoutMatched.toString()
                }
            }
        }
    }

    private fun getOfflinePushNotification() {
        ChatApiService.chat_api.getOfflinePushNotification()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                this,
                onSuccess = {},
                onFailed = {},
                onException = {}
            ))
    }

    /**
     * 根据 WebSocket 连接状态显示提示，未连接时发起重连
     */
    private fun initCheckWebSocketConnect() {
        // With no WsManager, nothing is set up. Connected hides the reminder. Connecting or
        // reconnecting shows the connecting text. An idle socket shows the unreachable text only
        // when isWsDisconnected is set. Any unconnected state then asks MessageProvider's service
        // to connect or reconnect with the current access token.
        val wsManager = WsManager.getDefault()
        if (wsManager != null) {
            wsManager.setWsStatusListener(wsSocketListener)
            if (wsManager.isWsConnected) {
                mTopReminder.dismiss()
            } else if (!wsManager.isWsConnecting && !wsManager.isWsReconnect) {
                if (wsManager.isWsDisconnected) {
                    mTopReminder.theme = 2
                    mTopReminder.show(string(R.string.tips_im_unreachable), false, true)
                }
            } else {
                mTopReminder.theme = 3
                mTopReminder.show(string(R.string.tips_connecting), false, true)
            }
            if (!wsManager.isWsConnected) {
                MessageProvider.getInstance().service?.run {
                    initSocketOrReconnect(UserManager.getInstance().accessToken?.accessToken)
                }
            }
        }
    }

    //返回一个定制的OnRefreshLoadMoreListener 接口的实现对象
    //刷新 / 加载的一些基本操作
    override fun defaultOnRefreshLoadMoreListener(): OnRefreshLoadMoreListener {
        // Refresh always asks for page 1. Load more raises pageNum first, and onFailed lowers it
        // again if the request fails. Swiping is disabled while a request runs and turned back on
        // in onRequestFinish.
        return object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                setOptionMenuEnable(false)
                httpRequest(1)
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                setOptionMenuEnable(false)
                pageNum += 1
                httpRequest(pageNum)
            }
        }
    }

    /**
     * 删除会话前的确认弹窗
     */
    private fun deleteConversationItem(adapter: BaseQuickAdapter<*, *>, position: Int) {
        // Cancel closes the row's swipe menu. The position is offset by headerLayoutCount because
        // the header view comes before the rows. Continue deletes the conversation on the server
        // and then locally.
        CustomAlertDialog(
            requireContext(),
            content = getString(R.string.message_delete_conversation),
            leftText = getString(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = getString(com.ralrofen.common.R.string.Continue).uppercase(),
            leftAction = {
                (adapter.getViewByPosition(position + adapter.headerLayoutCount, R.id.conversationItemRoot) as? ConversationSwipeMenuLayout)
                    ?.smoothClose()
            },
            rightAction = {
                deleteConversation((adapter.getItem(position) as ChatUsersListEntity).userId)
            }
        ).show()
    }

    private fun conversationItemClickLogic(position: Int) {
        AnalysisHelper.logEvent("Messages_List_Type")
        // When a match has expired (realChat is not 1, matchedExpired() is true and a non-zero
        // expiry time is set), a read receipt is sent, the unread badge is cleared and the profile
        // opens instead of the chat.
        val entity = adapter.data[position] as ChatUsersListEntity
        //匹配已过期时进入资料页
        if (entity.realChat != 1 && entity.matchedExpired() && entity.matchedExpiredTime > 0L) {
            reportReadTime(entity.userId)
            cleanUpConversationListItemUnReadCount(entity)
            goProfile(userId = entity.userId, pageFrom = "Message")
            return
        }
        // The item passed to the chat comes from getItem. It falls back to a blank entity only
        // when adapter.data is empty.
        val item = if (adapter.data.isNotEmpty()) {
            adapter.getItem(position)
        } else {
            ChatUsersListEntity()
        }
        //对方请求过私密相册时，带上访问状态
        var hasPrivateAlbumRequest = false
        // Copies any stored private-album access for this room onto the item and then removes the
        // map entry, so the value reaches only this one open.
        if (map.isNotEmpty()) {
            for ((roomId, canAccess) in map) {
                if (roomId == item.roomId) {
                    item.canAccessMyPrivate = canAccess
                    hasPrivateAlbumRequest = true
                }
            }
        }
        if (hasPrivateAlbumRequest) {
            map.remove(item.roomId)
        }
        // The chat receives the whole item as JSON along with its source label. After navigating,
        // the room's reaction marker is reset to 0.
        go("/message/messageChat", requireContext(), {}, {
            withString("chat_user_item_data_key", JsonUtil.toJson(item))
            withString("chat_user_open_from", "Message_List")
        })
        messageUsersViewModel.updateConversationReactionByRoomId(entity.roomId, 0)
    }

    private fun cleanUpConversationListItemUnReadCount(user: ChatUsersListEntity) {
        // The global badge goes down by this row's unread count, for example 10 − 3 = 7, or is set
        // to 0 when the badge LiveData has no value. The posted event comes back to
        // onUpdateConversationItemUnReadNumber in this fragment, where an empty source resets the
        // row's count at once.
        val newMessageCnt = user.newMessageCnt
        val badgeEntity = BadgeManager.getInstance().badgeLiveData.value
        BadgeManager.getInstance().changeValueBadges(
            if (badgeEntity != null) badgeEntity.newMessage - newMessageCnt else 0,
            "type_new_message"
        )
        EventBusHelper.post(UpdateConversationItemUnReadNumber(user.userId, ""))
    }

    /**
     * 做删除操作
     * 1，这里有特殊的处理 ，如果是本地删除，只需要本地数据库参与更新  (onlyLocalDelete : Boolean)
     */
    private fun deleteConversation(profId: String?, onlyLocalDelete: Boolean = false) {
        // A local-only delete skips the server: it refreshes the badges and removes the stored row
        // by userId. A server delete sends profId as an Int, with 0 for null or empty, and a
        // non-numeric id makes toInt throw before any request is made. The local row is removed
        // only after the server succeeds.
        if (onlyLocalDelete) {
            BadgeManager.getInstance().requestNewBadges()
            messageUsersViewModel.deleteMessageUsers(
                MessageUsers().also {
                    it.userId = profId.toString()
                })
        } else {
            ChatApiService.chat_api.deleteConversation(if (!profId.isNullOrEmpty()) profId.toInt() else 0)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(
                    this,
                    onSuccess = {
                        //刷新角标并删除本地会话
                        BadgeManager.getInstance().requestNewBadges()
                        messageUsersViewModel.deleteMessageUsers(
                            MessageUsers().also {
                                it.userId = profId.toString()
                            })
                    },
                    onFailed = {
                        if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                            ToastUtils.textToast(string(com.ralrofen.common.R.string.conversation_deleted_failed), level = ToastUtils.TOAST_LEVEL_FAIL)
                        }
                    },
                    onException = {}
                ))
        }
    }

    private fun doCancelPinUp(position: Int) {
        AnalysisHelper.logEvent("Message_UNPIN")
        val userId = (adapter.data[position] as ChatUsersListEntity).userId
        // On success, ChatPinTopEvent is posted; chatPinTopEvent in this fragment stores the new
        // pin state on the row.
        ChatApiService.chat_api.chatCancelTop(userId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(
                this,
                onSuccess = {
                    EventBusHelper.post(ChatPinTopEvent(userId, false))
                },
                onFailed = {}
            ))
    }

    private fun doPinUp(position: Int) {
        AnalysisHelper.logEvent("Message_PIN_TOP")
        val chatUserItem = adapter.data[position] as ChatUsersListEntity
        val user = UserManager.getInstance().user
        // Pinning needs a gold user. Any other user, including no user, is sent to the upgrade
        // page with this row's gender, the avatar (empty when the profile is hidden) and the
        // support flag.
        if (user?.isGold != true) {
            chatUserItem.run {
                goUpgrade(
                    "PAYMENT_BANNER_INDEX_PIN_TO_TOP",
                    gender,
                    if (isHideProfile) "" else avatar,
                    "Message_PIN_TOP",
                    isSupport
                )
            }
        } else {
            val userId = chatUserItem.userId
            ChatApiService.chat_api.chatSetTop(userId)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(
                    this,
                    onSuccess = {
                        EventBusHelper.post(ChatPinTopEvent(userId, true))
                    },
                    onFailed = {}
                ))
        }

    }

    /**
     * Run when the header tip is tapped. It is read at tap time, so a callback set after
     * createAdapter still takes effect. It defaults to doing nothing.
     */
    private var allApprovedMembersCanChatCallback = {}
    fun approvedMembersCanChatCallback(canChatTipClickCallback: () -> Unit) {
        allApprovedMembersCanChatCallback = canChatTipClickCallback
    }


    /**
     * Called with true whenever the observed list is empty and false whenever it has rows.
     */
    private var allEmptyCallback: ((Boolean) -> Unit)? = {}
    fun allEmptyCallbackCallback(emptyCallback: (Boolean) -> Unit) {
        allEmptyCallback = emptyCallback
    }


    /**
     * setDiffNewData in initData uses DiffChatUsersCallback to compare the old and new lists.
     */
    override fun createAdapter(): BaseQuickAdapter<ChatUsersListEntity, BaseViewHolder> {
        val adapter = ChatListProviderMultiAdapter(onConversationItemClickListener)
        adapter.setDiffCallback(DiffChatUsersCallback())
        // The header tip is always added, but it is shown only when both chat-room resources are
        // true, the user is not gold, and the preference under that literal key has not been set
        // by closing the tip.
        val allowChat =
            SharedPreferenceUtil.get("allApprovedMembersCanChat(user_id)", false)
        val isNeedChatRoomTopic =
            boolean(com.ralrofen.common.R.bool.chat_room_all_approved_members_can_chat) && boolean(com.ralrofen.common.R.bool.need_chat_room_topics) && UserManager.getInstance().user?.isGold == false
        val approvedMembersCanChatTipView =
            UIHelper.inflate(activity, R.layout.item_chat_users_header_topic)
        adapter.addHeaderView(approvedMembersCanChatTipView)
        approvedMembersCanChatTipView.visible(
            isNeedChatRoomTopic && !allowChat
        )
        approvedMembersCanChatTipView.click {
            allApprovedMembersCanChatCallback.invoke()
        }

        val imgCloseTopicJoin = approvedMembersCanChatTipView.findViewById<View>(R.id.imgCloseTopicJoin)
        // Closing removes the header and stores true under the same key, so later adapters create
        // the tip hidden.
        imgCloseTopicJoin.click{
            if (approvedMembersCanChatTipView.isVisible) {
                adapter.removeHeaderView(approvedMembersCanChatTipView)
                SharedPreferenceUtil.put("allApprovedMembersCanChat(user_id)", true)
            }
        }

        //关闭列表项动画
        adapter.animationEnable = false

        return adapter
    }

    /**
     * Returns the liked-me empty view only for a non-gold user with a non-zero liked-me count;
     * otherwise the base empty view. Its button rebuilds the empty view when the user is gold by
     * the time it is tapped, and opens the upgrade page otherwise.
     */
    override fun createEmptyView(): View {
        val user = UserManager.getInstance().user
        if (user?.isGold == false && likedMeWithoutMatched != 0) {
            //无数据，显示空VIEW
            val emptyView = UIHelper.inflate(
                context, R.layout.layout_liked_me_empty_view
            )
            val tvNum = emptyView.findViewById<TextView>(R.id.tv_num)
            tvNum?.text = likedMeWithoutMatched.toString()
            val btnUpdate = emptyView.findViewById<View>(R.id.btn_update)
            btnUpdate?.click {
                val user1 = UserManager.getInstance().user

                if (user1?.isGold == true) {
                    refreshEmptyView()
                } else {
                    goUpgrade(openFrom = "Message_Empty_View")
                }
            }
            return emptyView
        }
        return super.createEmptyView()
    }

    private fun updateData(list: List<ChatUsersListEntity>, currentRequestPageNum: Int) {
        // Rows are not put on screen here; they go into the database, and the chatUsersList
        // observer redraws them. An empty page 1 shows the empty view, turns off load more and
        // leaves stored rows alone. A non-empty page 1 first deletes the stored conversations
        // through MessageUtil.deleteConversations and then inserts the fresh list.
        if (currentRequestPageNum == 1) {
            srlContent.finishRefresh()
            if (list.isEmpty()) {
                adapter.setEmptyView(emptyView)
                srlContent.setEnableLoadMore(false)
            } else {
                messageUsersViewModel.getAllChatUsers { userList ->
                    MessageUtil.deleteConversations(
                        userList.let {
                            MessageUtil.messageUserToChatUser(
                                it
                            )
                        }
                    )

                    messageUsersViewModel.insertMessageUsersList(MessageUtil.chatUserToMessageUser(list))
                }
            }
        } else {
            if (list.isEmpty()) {
                // An empty later page lowers pageNum again, so the next load more asks for the
                // same page.
                pageNum--
            }
            messageUsersViewModel.insertMessageUsersList(MessageUtil.chatUserToMessageUser(list))
            srlContent.finishLoadMore()
        }

    }


    private fun initData() {
        // The footer tip is hidden once the shared flag is true. The list observer shows it again
        // only when the flag is explicitly false, so a null value keeps it as it is.
        messageMoneyTipCloseViewModel.hideFooterTip.observe(viewLifecycleOwner) {
            if (it) {
                clMessageBottomTip.gone()
            }
        }

        // The only place the adapter gets conversation rows. An empty list clears dataList and
        // shows the empty view. A non-empty list removes the empty view and is diffed in with
        // setDiffNewData. Both cases report to allEmptyCallback.
        messageUsersViewModel.chatUsersList.observe(viewLifecycleOwner) {
            messageUsersViewModel.isInitGetAllUsers.value = false
            if (it.isEmpty()) {
                if (pageNum == 1) {
                    if (messageUsersViewModel.isInitGetAllUsers.value == true) {
                        adapter.setEmptyView(loadingView)
                    } else {
                        dataList.clear()
                        adapter.setDiffNewData(dataList)
                        adapter.setEmptyView(emptyView)
                    }
                } else {
                    dataList.clear()
                    adapter.setDiffNewData(dataList)
                    adapter.setEmptyView(emptyView)
                }
                allEmptyCallback?.invoke(true)
            } else {
                adapter.removeEmptyView()
                val chatUsers = it as MutableList<ChatUsersListEntity>
                if (messageMoneyTipCloseViewModel.hideFooterTip.value == false)
                    clMessageBottomTip.visible()
                adapter.setDiffNewData(chatUsers)
                allEmptyCallback?.invoke(false)
            }
        }
    }

    override fun createRequest(): Flowable<HttpResult<List<ChatUsersListEntity>>> {
        // Requests whatever page pageNum currently holds.
        return ChatApiService.chat_api.chatUsers(pageNum)
    }

    override fun onFailed(pageNum: Int) {
        // A failed page 1 shows the error view only when no rows are on screen. It then turns off
        // refresh and load more until the socket listener's onOpen turns them back on. A failed
        // later page undoes the increment made in onLoadMore.
        if (pageNum == 1) {
            srlContent.finishRefresh(false)
            if (adapter.data.isEmpty()) {
                adapter.removeEmptyView()
                adapter.setEmptyView(errorView)
            }
            setCanRefreshOrLoadMore(false)
        } else {
            srlContent.finishLoadMore(false)
            this.pageNum--
        }
    }

    override fun onSuccess(list: List<ChatUsersListEntity>, pageNum: Int) {
        // Badge counts are requested again after every successful page, before the rows are
        // stored.
        BadgeManager.getInstance().requestNewBadges()
        updateData(list, pageNum)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun deleteConversation(event: DeleteConversationEvent) {
        // Events from elsewhere always delete on the server first.
        deleteConversation(event.profileId, false)

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun deleteConversationFromSearch(event: DeleteConversationFromSearchEvent) {
        // A delete from search is local only; a null profileId is stored as "0".
        val messageUsers = MessageUsers().also {
            it.userId = event.profileId ?: "0"
        }
        BadgeManager.getInstance().requestNewBadges()
        messageUsersViewModel.deleteMessageUsers(messageUsers)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Removes this listener from the socket and ends EventBus delivery, so later frames and
        // events no longer reach a destroyed fragment.
        if (WsManager.getDefault() != null) {
            //退出页面时，需要移除消息监听
            WsManager.getDefault().removeListener(wsSocketListener)
        }
        EventBusHelper.unregister(this)

        //修复输入法内存泄漏并收起键盘
        this.activity?.fixInputMethodManagerLeak()
        this.hiddenInputMethod()
    }

    override fun onResume() {
        super.onResume()
        // Asks for a reconnect whenever the fragment resumes with the socket not connected. Then
        // page 1 is reloaded if either refresh flag is set.
        val wsManager = WsManager.getDefault()
        //ws 未连接时发起重连
        if (wsManager != null && !wsManager.isWsConnected) {
            MessageProvider.getInstance().service?.run {
                initSocketOrReconnect(UserManager.getInstance().accessToken?.accessToken)
            }

        }

        if (isRefreshList) {
            httpRequest(1)
            isRefreshList = false
        } else if (isRefreshBoostsList) {
            httpRequest(1)
            isRefreshList = false
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun sharePrivatePhotoEvent(shareEvent: SharePrivatePhotoEvent) {
        // Stores the shared state's value as this user's access to the private photos for that
        // conversation.
        messageUsersViewModel.upDateLastCanAccessMyPrivate(
            shareEvent.userId,
            shareEvent.hadSharePrivatePhoto.value
        )
    }


    /**
     * The caller's title, texts, icon and actions are ignored, and fixed values are passed
     * instead: the "SEARCH NOW" button does nothing, with the message icon and the empty_chat.json
     * animation. The reload button's text is then set to 12.
     */
    override fun customEmptyView(
        rootView: View, titleStr: String, block: () -> Unit, buttonStr: String, contentStr: String,
        iconDrawable: Drawable?, button2Str: String, button2Fun: (() -> Unit)?, animJsonPath: String?
    ) = super.customEmptyView(
        rootView, "", {}, "SEARCH NOW",
        getString(R.string.empty_message_conversation_content),
        drawable(com.ralrofen.common.R.drawable.empty_message), "", null,
        animJsonPath = "empty_chat.json"
    ).also {
        rootView.findViewById<Button>(com.ralrofen.common.R.id.btReload).textSize = 12F
    }

    /**
     * 给sever  ：完成读回执
     */
    private fun reportReadTime(userId: String) {
        // Sends a MessageReportRead for userId over the socket; with no WsManager, nothing is
        // sent.
        WsManager.getDefault()?.sendMessage(
            JsonUtil.toJson(
                MessageReportRead(
                    userId = userId
                )
            )
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // rematch stores match values (1, 1, 0). chatUnMatch and removedMatch store 0. The block
        // checks run only when removedMatch is false. Blocked (1) sends a read receipt and deletes
        // the conversation locally. Unblocked (0) marks the list for a page-1 reload on the next
        // resume. Any other isBlocked value does nothing.
        if (event.rematch) {
            messageUsersViewModel.updateMatchStatus(
                event.userId,
                1,
                1,
                0
            )
        }
        if (event.chatUnMatch) {
            messageUsersViewModel.updateMatchStatus(
                event.userId,
                0
            )
        }
        if (event.removedMatch) {
            messageUsersViewModel.updateMatchStatus(
                event.userId,
                0
            )
        } else {
            if (event.isBlocked == 1) {

                reportReadTime(event.userId)
                deleteConversation(event.userId, event.isBlocked == 1)
            } else if (event.isBlocked == 0) {
                isRefreshList = true
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateConversationItemUnReadNumber(
        updateConversationItemUnReadNumber: UpdateConversationItemUnReadNumber
    ) {
        // When the chat was opened from one of the three push sources, the unread reset waits 1500
        // ms through LifecycleHandler, which is tied to this fragment. Every other source resets
        // at once.
        if (
            updateConversationItemUnReadNumber.openFrom == "Offline_Push" ||
            updateConversationItemUnReadNumber.openFrom == "Offline_Push_bubble_out_app" ||
            updateConversationItemUnReadNumber.openFrom == "Offline_Push_bubble"
        ) {
            /**
             * 从离线推送打开时，延迟重置该 user 的未读消息
             */
            LifecycleHandler(this).postDelayed({
                messageUsersViewModel.cleanUpUnReadCount(updateConversationItemUnReadNumber.userId)
            }, 1500L)

        } else {
            /**
             * 重置未读消息
             */
            messageUsersViewModel.cleanUpUnReadCount(updateConversationItemUnReadNumber.userId)
        }
    }

    /**
     * 收到被查看 / 被喜欢的通知时，发送本地通知
     */
    private fun localMsgNotification(responseEntity: CommonMessageResponseEntity) {

        // No notification for an empty avatar or a hidden sender. When hiddenGender is set and
        // equals the current user's gender, nothing is sent either.
        if (responseEntity.avatar.isEmpty() || responseEntity.hidden == 1) {
            return
        }

        if (responseEntity.hiddenGender != 0) {
            val userInfo = UserManager.getInstance().user
            if (userInfo?.gender == responseEntity.hiddenGender) {
                return
            }
        }

        /**
         * 对方资料未隐藏时，发送本地通知
         */
        ApiService.api.getProfileInfo(responseEntity.userId, 0)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                this,
                onSuccess = { user: UserEntity ->
                    if (!user.isHideProfile) {
                        sendLocalLikeAndViewPush(responseEntity)
                    }
                }
            ))

    }

    private fun sendLocalLikeAndViewPush(responseEntity: CommonMessageResponseEntity) {
        //依次用参数替换文本中的 $0、$1 ...
        fun replaceStr(text: String, args: List<String>): String {
            // Replaces "$0", "$1" and so on in order with the matching arguments. For example, "$0
            // just $1 you!" with ["She", "viewed"] gives "She just viewed you!".
            var result = text
            args.forEachIndexed { index, arg ->
                result = result.replace("\$$index", arg)
            }
            return result
        }

        fun getNotificationText(
            photoFormat: String,
            she: String,
            he: String,
            they: String,
            verbFormat: String,
            liked: String,
            viewed: String,
            action: String,
            gender: Int
        ): String {
            // Gender 1 picks the first pronoun, 2 the second, and any other value "They".
            val pronoun = when (gender) {
                1 -> she
                2 -> he
                else -> they
            }
            // The action "liked_photo" uses the photo text with only the pronoun. Any other action
            // uses the verb text, with "liked" for "like" and "viewed" for every other action.
            return if (action == "liked_photo") {
                replaceStr(photoFormat, listOf(pronoun))
            } else {
                replaceStr(verbFormat, listOf(pronoun, if (action == "like") liked else viewed))
            }
        }

        // The room id for the extras is built from both user ids, not read from the frame.
        val roomId = StringUtils.generateRoomId(responseEntity.fromUid, responseEntity.toUid)


        var type = PushEnum.Default.pushType
        var message = ""
        if (NotificationCategoryEnum.NOTIFICATION_VISITED.value == responseEntity.category) {
            type = PushEnum.View.pushType
            // A view notification uses action "viewed". For example, gender 2 gives "He just
            // viewed you!".
            message = getNotificationText(
                "\$0 just liked your photo!",
                "She",
                "He",
                "They",
                "\$0 just \$1 you!",
                "liked",
                "viewed",
                "viewed",
                responseEntity.gender
            )
        } else if (NotificationCategoryEnum.NOTIFICATION_LIKED.value == responseEntity.category) {
            type = PushEnum.Like.pushType
            // A like notification uses action "like". For example, gender 1 gives "She just liked
            // you!".
            message = getNotificationText(
                "\$0 just liked your photo!",
                "She",
                "He",
                "They",
                "\$0 just \$1 you!",
                "liked",
                "viewed",
                "like",
                responseEntity.gender
            )
        } else {
            // Any other category sends nothing.
            return
        }

        val extra: MutableMap<String, Any?> = mutableMapOf()
        extra["userId"] = responseEntity.userId
        extra["userName"] = StringUtils.deleteSugar(responseEntity.username.uppercase())
        extra["roomId"] = roomId
        extra["avatarUrl"] = responseEntity.avatar

        val pushData: HashMap<String, String> = HashMap()
        pushData["type"] = type
        pushData["title"] = StringUtils.deleteSugar(responseEntity.username)
        pushData["message"] = message
        pushData["extra"] = JsonUtil.toJson(extra)

        NotificationUtil.showMasonOfflineNotification(pushData)
    }

    /**
     * 处理对方发来的表情反应
     *
     * @param responseEntity
     */
    private fun receiveAndUpdateReaction(responseEntity: CommonMessageResponseEntity) {
        // Applies only with a real roomId (non-empty and not "0"), no chat screen in the stack,
        // and a frame whose userId is not the current user.
        if (responseEntity.roomId.isNotEmpty() && responseEntity.roomId != "0" && !chatActivityInStack()
            && !isSender(responseEntity.userId)
        ) {

            // The conversation's reaction marker and the reacted-to message row are both updated,
            // and status 2 resets both to 0.
            messageUsersViewModel.updateConversationReactionByRoomId(
                responseEntity.roomId,
                if (responseEntity.status == 2) 0 else responseEntity.reactionType
            ) //对方撤回反应时置为0
            messageUsersViewModel.getConversationByMessageId(responseEntity.messageId) { item ->
                item?.also {
                    it.reactionType = if (responseEntity.status == 2) 0 else responseEntity.reactionType
                    messageUsersViewModel.insertConversationItem(
                        MessageUtil.chatMessageConvertToMessageRepository(it)
                    )
                }
            }
        }
    }

    /**
     * 展示 用户警告提示框
     *
     * @param title
     * @param content
     */
    private fun showUserWarningDialog(title: String, content: String) {
        // The dialog has only a right button and can be dismissed by tapping outside it.
        CustomAlertDialog(
            requireContext(),
            title = title,
            content = content,
            rightText = string(com.ralrofen.common.R.string.label_ok),
            rightBtnColor = com.ralrofen.common.R.color.text_theme,
            canceledOutSide = true,
            contentFont = com.ralrofen.libs.R.font.hind_semibold
        ).show()
    }

    private fun initPaymentPlan(){
        // Only the request matters here; its success callback is empty.
        PaymentPlanManager.getInstance().requestPaymentPlanInfo(this, successUnit = { _, _ ->
        })

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun hideStateEvent(event: UpdateHideFromSearchEvent) {
        isRefreshBoostsList = event.isHide
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun messageHideEvent(messageUnHideEvent: MessageUnHideEvent) {
        // Reloads page 1 right away and clears the pending reload flag.
        httpRequest(1)
        isRefreshList = false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun saveChatSaveDraft(messageInputEvent: ChatSaveDraftEvent) {
        // An event without a userId is ignored. The time is in seconds (currentTimeMillis / 1000).
        val userId = messageInputEvent.userId ?: return
        val entity = adapter.data.find { it.userId == userId }
        val currentTimeMillisecond = System.currentTimeMillis() / 1000
        when {
            // An empty draft keeps the row's created time, or now when the row is not on screen,
            // and passes 0 as the draft time. A non-empty draft uses now for both, which moves the
            // row's time to the moment of writing.
            messageInputEvent.daftStr.isEmpty() -> {
                SharedPreferenceUtil.put(
                    "key_user_msg_draft_create" + userId,
                    entity?.created ?: currentTimeMillisecond
                )
                messageUsersViewModel.updateDraft(
                    userId,
                    0L,
                    entity?.created ?: currentTimeMillisecond,
                    messageInputEvent.daftStr
                )
            }

            else -> {
                SharedPreferenceUtil.put(
                    "key_user_msg_draft_create" + userId,
                    currentTimeMillisecond
                )
                messageUsersViewModel.updateDraft(
                    userId,
                    currentTimeMillisecond,
                    currentTimeMillisecond,
                    messageInputEvent.daftStr
                )
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateConversationStatus(updateUserStateEvent: UpdateConversationEvent) {
        messageUsersViewModel.updateUserStatus(updateUserStateEvent.userId)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateTeamChannelIsOpen(event: UpdateTeamChannelEvent) {
        messageUsersViewModel.updateTeamChannelIsOpen(event.isOpen)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun chatPinTopEvent(chatPinTopEvent: ChatPinTopEvent) {
        // Finds the row by userId among all stored conversations, sets isPinUp and stores it back.
        // A user with no stored row is ignored.
        messageUsersViewModel.getAllChatUsers { userList ->
            MessageUtil.messageUserToChatUser(userList).find { it.userId == chatPinTopEvent.userId }?.also {
                it.isPinUp = chatPinTopEvent.isPinUp
                messageUsersViewModel.upDateLastMessage(MessageUtil.chatUserToMessageUser(it))
            }
        }
    }

    fun searchEntranceClick() {
        go("/message/messageSearch", requireContext(), {}, {})
    }

    private fun closeOptionMenu() {
        // Rows without a bound view fail the type check and are skipped, so only visible rows are
        // collapsed. The index is offset by headerLayoutCount because of the header view.
        adapter.data.forEachIndexed { index, profileEntity ->
            with(adapter.getViewByPosition(index + adapter.headerLayoutCount, R.id.conversationItemRoot)) {
                if (this is ConversationSwipeMenuLayout) {
                    if (this.isExpand) {
                        this.smoothClose()
                    }
                }
            }
        }
    }
    // 设置侧滑是否可用
    private fun setOptionMenuEnable(status:Boolean){
        // Uses the same row walk as closeOptionMenu, turning swiping on or off for each bound row.
        adapter.data.forEachIndexed { index, profileEntity ->
            with(adapter.getViewByPosition(index + adapter.headerLayoutCount, R.id.conversationItemRoot)) {
                if (this is ConversationSwipeMenuLayout) {
                    this.setSwipeEnable(status)
                }
            }
        }
    }
    // 请求结束后恢复侧滑
    override fun onRequestFinish() {
        super.onRequestFinish()
        // Turns swiping back on after every request, whether it worked or not.
        setOptionMenuEnable(true)
    }

    /**
     * 清除聊天背景(自定义，默认)事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun clearConversationChatBackgroundEvent(backgroundEvent: ClearConversationChatBackgroundEvent) {
        // The row on screen is changed in place first. The database is written only when the view
        // model has been assigned, and typeIds other than these two are ignored.
        when (backgroundEvent.typeId) {
            MessageTypeIdEnum.MESSAGE_TYPE_CHANGE_CHAT_THEME.value -> {
                //自定义背景更新
                for (data in adapter.data) {
                    if (data.userId == backgroundEvent.userId) {
                        data.backgroundUrl =
                            backgroundEvent.themeData.url
                        data.backgroundAttachId =
                            backgroundEvent.themeData.attachId
                        break
                    }
                }
                if (this::messageUsersViewModel.isInitialized) {
                    messageUsersViewModel.updateChatThemeData(
                        backgroundEvent.userId,
                        backgroundEvent.themeData.url, backgroundEvent.themeData.attachId
                    )
                }
            }
            MessageTypeIdEnum.MESSAGE_TYPE_CLEAR_CHAT_THEME.value -> {
                //清除自定义背景事件
                for (data in adapter.data) {
                    if (data.userId == backgroundEvent.userId) {
                        data.backgroundUrl =
                            ""
                        data.backgroundAttachId =
                            ""
                        break
                    }
                }
                if (this::messageUsersViewModel.isInitialized) {
                    messageUsersViewModel.updateChatThemeData(
                        backgroundEvent.userId,
                        "", ""
                    )
                }
            }
        }
    }
    override fun onPause() {
        super.onPause()
        // Open swipe menus are collapsed on pause, when the fragment is hidden and when it becomes
        // invisible to the user.
        closeOptionMenu()
    }
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            closeOptionMenu()
        }
    }
    /**
     * 不可见时收起侧滑菜单
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (!isVisibleToUser) {
            closeOptionMenu()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPaySuccessEvent(paySuccessEvent: PaySuccessEvent) {
    }
}

/*
 * Serves the message module's provider route: it owns the default WebSocket connection, builds
 * chat and video-call messages as JSON and sends them over it, opens chat and report screens and
 * starts preloads in other managers. Connecting is allowed only while the main tab activity is in
 * the activity stack. When that activity is gone, the socket is stopped and the local message
 * tables are cleared. Text and raw JSON sends go out only while the socket reports connected. A
 * server error code can refresh badges and then reconnect with the current access token.
 */
package com.ralrofen.message.provider

import android.content.Context

import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.data.MessageVideoStatusEnum
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.SendMessageEntity
import com.ralrofen.common.data.entity.VideoStatus
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.Host
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.provider.IMessageProvider
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.ChatBackgroundListManager
import com.ralrofen.message.GetAnonymousChatNameManger
import com.ralrofen.message.TenorGifManager
import com.ralrofen.message.db.MessageDatabase
import com.ralrofen.message.db.MessageRepository
import com.ralrofen.message.db.MessageUtil
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.net.WeakNetworkProcessManager

import java.util.UUID

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ok.WsManager

@Route(path = "/message/messageProvider")
class MessageProviderImpl : IMessageProvider {

    override fun init(context: Context?) {
        ARouter.getInstance().inject(this)
    }

    /**
     * Synchronized on this provider, so two callers cannot both see no manager and both init a
     * socket, or race a reconnect against a connect.
     */
    @Synchronized
    override fun initSocketOrReconnect(accessToken: String?) {
        if (accessToken == null) {
            return
        }
        // Resolves the main tab route to its activity class, so the class name can be checked
        // against the activity stack.
        val postcard: Postcard = ARouter.getInstance().build("/main/mainTab")
        LogisticsCenter.completion(postcard)
        val clazz: Class<*> = postcard.destination
        var wsManager = WsManager.getDefault()
        if (ActivityStackManager.getInstance().containActivity(clazz.name)) {//连接
            if (wsManager != null) {
                // The URL is the prefix plus the token. With the same token the existing socket is
                // kept and only restarted when it is neither connected nor in status 0. With a
                // different token the old socket is dropped and a new one opened on the new URL.
                if (wsManager?.wsUrl == Host.IM_CONNECT_URL_PREFIX + accessToken) {//网址一样，且已连接状态就return
                    if (wsManager!!.isWsConnected) return//如果已经连接了 就不去连接了
                    if (wsManager?.currentStatus == 0) return// 状态为0时不重复连接
                    wsManager!!.startConnect()
                } else {
                    wsManager?.disConnectAndReConnect(Host.IM_CONNECT_URL_PREFIX + accessToken)
                }
            } else {
                wsManager = WsManager.init(Host.IM_CONNECT_URL_PREFIX + accessToken)
                wsManager!!.startConnect()
            }
            // Runs on each connect path, including the early checks that fall through to a
            // restart.
            wsManager?.registerNetworkStatusChangedListener()

        } else {//主页不在栈中就销毁
            Flog.d("WsManager", "destroy:${wsManager?.wsUrl}")
            if (wsManager != null) {
                // Stops the socket before destroy clears the weak-network state and deletes the
                // local messages.
                disconnect()
                destroy()

            }
        }
    }
    override fun disconnect() {
        val wsManager = WsManager.getDefault()
        wsManager?.stopConnect()
        wsManager?.unregisterNetworkStatusChangedListener()
    }
    override fun destroy() {
        WeakNetworkProcessManager.getInstance().onCleared()
        // Fire-and-forget on the database thread, where a database is also closed when the user
        // changes, so the clearing ends before its database closes. The empty handler swallows any
        // failure of the delete, so destroy never throws from it. The database is the signed-in
        // user's, taken now: the task may run after the sign-out, or after the next user signed in.
        val database = MessageDatabase.getInstance(BaseApplication.gContext)
        CoroutineScope(MessageUtil.dbDispatcher + CoroutineExceptionHandler { _, _ -> }).launch {
            MessageRepository.getInstance().deleteMessageAllDb(database)
        }
    }

    /**
     * 发消息 :文本消息
     * 消息体全参数，视情况截取使用
     * @param sendText 文字内容
     */
    override fun sendMessage(
        sendText: String,
        userId: String,
        roomId: String,
        typeId: Int,
    ): Boolean {
        // Each send gets a fresh random local id, so two sends of the same text still carry
        // distinct ids.
        val tempStamp = UUID.randomUUID().toString()


        val modelSend = SendMessageEntity(
            messageType = "say", toUid = userId,
            messageContent = sendText, messageTypeId = typeId,
            localId = tempStamp, liveRoomId = roomId
        )
        var status = false
        // Without a connected socket nothing is sent and false is returned. True comes back only
        // when the socket's send itself returns true.
        if (WsManager.getDefault()?.isWsConnected == true) {
            status = WsManager.getDefault()?.sendMessage(JsonUtil.toJson(modelSend)) == true
        }
        return status
    }

    /**
     * 传入json字符串
     */
    override fun sendJsonStrMessage(jsonFormatStr: String): Boolean {
        var status = false
        if (WsManager.getDefault()?.isWsConnected == true) {
            status = WsManager.getDefault()?.sendMessage(jsonFormatStr) == true
        }
        return status
    }
    /**
     * 开启聊天界面
     */
    override fun openChatActivity(userId: String, context: Context, openFrom: String) {
        // The chat screen receives the user as JSON of a list-user entity with only the user id
        // set, plus the source it was opened from.
        go("/message/messageChat", context) { withString("chat_user_item_data_key", JsonUtil.toJson(ListUserEntity(userId = userId))); withString("chat_user_open_from", openFrom) }
    }
    override fun report(userId: String) {
        // Unlike the chat screen, the report screen gets the raw user id under the same key, not
        // JSON.
        go("/setting/report_feedback") { withString("chat_user_item_data_key", userId) }
    }



    override fun sendTRTCToWebSocket(
        videoStatus: VideoStatus,
        toUserId: String,
        roomId: String,
        message_id: String,
        duration: Int,
    ) {
        val tempStamp = UUID.randomUUID().toString()

        // Maps the call status to a placeholder text. Only TERMINATE includes the duration: a
        // duration of 42 gives "[Video call terminate:42]". Any status not listed gives "[Video
        // call]".
        val text = when {
            videoStatus.status == MessageVideoStatusEnum.UNKNOWN.value -> "[Video call unknown]"
            videoStatus.status == MessageVideoStatusEnum.INVITE.value -> "[Video call invite]"
            videoStatus.status == MessageVideoStatusEnum.SPONSOR_CANCEL.value -> "[Video call sponsor cancel]"
            videoStatus.status == MessageVideoStatusEnum.REJECT.value -> "[Video call reject]"
            videoStatus.status == MessageVideoStatusEnum.CONNECT.value -> "[Video call connect]"
            videoStatus.status == MessageVideoStatusEnum.TERMINATE.value -> "[Video call terminate:$duration]"
            videoStatus.status == MessageVideoStatusEnum.TIMEOUT.value -> "[Video call timeout]"
            else -> "[Video call]"
        }
        // The full video status travels as JSON in x_info, and the server message id is passed
        // through next to the fresh local id.
        val trtcModel = SendMessageEntity(messageType = MessageTypeEnum.SAY.value,
                                          toUid = toUserId.toString(),
                                          messageContent = text,
                                          messageTypeId = MessageTypeIdEnum.MESSAGE_TYPE_TRTC.value,
                                          liveRoomId = roomId.toString(),
                                          x_info = JsonUtil.toJson(videoStatus), duration = duration,
                                          localId = tempStamp,
                                          messageId = message_id.toString())
        // Unlike the other sends, there is no connected check and the result is dropped. With no
        // default manager nothing happens.
        WsManager.getDefault()?.sendMessage(JsonUtil.toJson(trtcModel))

    }


    override fun saveVideoChatNet(sender: String, receiver: String) {
        // All callbacks are empty, so success and failure of the save are both ignored.
        ChatApiService.chat_api.saveVideoChat(sender, receiver)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(null, {
            }, {
            }, {
            }))
    }


    override fun preLoadChatTheme(context: Context) {
        ChatBackgroundListManager.getInstance().requestChatBackground(context)
    }

    /**
     * 匿名改名
     */
    override fun getAnonymousName() {
        // Runs only when the build's anonymous-chat-room flag resource is true.
        if (com.ralrofen.libs.extend.boolean(com.ralrofen.common.R.bool.need_anonymous_chat_room)) {
            GetAnonymousChatNameManger.getInstance().getAnonymousInfo()
        }
    }

    override fun getTenorCategories() {
        TenorGifManager.getInstance().getTenorCategories()
    }

    override fun addListener() {

    }

    override fun removeListener() {
    }
    override fun receiverMessageError(errorCode: Int) {
        // Only code 10001001 is handled, and any other code is ignored. A reconnect follows once
        // the badge request calls back, and only if an access token is present then.
        when(errorCode){
            10001001-> {
                BadgeManager.getInstance().requestNewBadges {
                    UserManager.getInstance().getAccessToken()?.accessToken?.let { disConnectAndReConnect(it) }
                }
            }
        }
    }

    override fun disConnectAndReConnect(token: String) {
            // Uses the same main tab gate as initSocketOrReconnect, but never creates a manager:
            // with no default manager, or with the main tab not in the stack, nothing happens.
            val postcard: Postcard = ARouter.getInstance().build("/main/mainTab")
            LogisticsCenter.completion(postcard)
            val clazz: Class<*> = postcard.destination
            if (ActivityStackManager.getInstance().containActivity(clazz.name)) {
                val wsManager = WsManager.getDefault()
                if (wsManager != null) {
                    wsManager.disConnectAndReConnect(Host.IM_CONNECT_URL_PREFIX + token)
                }
            }
    }
}

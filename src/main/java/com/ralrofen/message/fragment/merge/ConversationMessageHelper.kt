/*
 * Drives message-level actions on a chat screen: long-press popups for copy, unsend and reactions,
 * resending failed messages, and timestamping two message operations. A tapped row is read either
 * from its attached Conversation or from the row entity's own fields, filtered by type and sender,
 * then sent to a recall popup or a reaction popup drawn by ChatPopUtils. Popup choices lead to
 * sendRecallMessage, sendReactionMessage or the reply-draft flow. Reactions and recalls update
 * local data through viewModel before the JSON goes out over the WsManager socket; the partner
 * comes from extraUserData and the current user from UserManager.
 */
package com.ralrofen.message.fragment.merge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import com.blankj.utilcode.util.FileUtils
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.SendMessageEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.ChatStickerHelper
import com.ralrofen.message.R
import com.ralrofen.message.db.Conversation
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.CommonMessageResponseEntity
import com.ralrofen.message.entity.MessageReplyCacheEntity
import com.ralrofen.message.entity.ReactionInfo
import com.ralrofen.message.entity.ReactionSendEntity
import com.ralrofen.message.fragment.ChatPopUtils
import com.ralrofen.message.msgenum.MessageReactionTypeIdEnum
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum.IMAGE
import com.ralrofen.message.msgenum.MessageTypeIdEnum.MESSAGE_TYPE_AUTO_REPLY
import com.ralrofen.message.msgenum.MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM
import com.ralrofen.message.msgenum.MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM
import com.ralrofen.message.msgenum.MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON
import ok.WsManager
import java.io.File
import java.util.UUID

/**
 * Holds no state of its own; it works through views, viewModel, chatMerge, extraUserData, context
 * and lifecycleOwner inherited from BaseConversationHelper, so it is only usable once the handler
 * has set these up.
 */
class ConversationMessageHelper(handlerImpl: ChatFragmentHandlerImpl) : BaseConversationHelper(handlerImpl) {


    /**
     * Returns the reacted flag of the first entry whose type matches, or 0 when the list is empty
     * or nothing matches. Example: entries [{type 3, reacted 1}] with "3" give 1, with "5" give 0.
     */
    fun getReactionStatus(reactionInfo: MutableList<ReactionInfo>, reactionTypeId: String): Int {
        return if (reactionInfo.isNotEmpty()) {
            var reactionStatus = 0
            for (infoItem in reactionInfo) {
                // The type is an Int and the caller passes the id as a String, so both sides are
                // compared as text.
                if ((infoItem.type.toString() == reactionTypeId)) {
                    reactionStatus = infoItem.reacted
                    break
                }
            }
            reactionStatus
        } else {
            0
        }
    }

    fun sendReactionMessage(
        msgId: String,
        roomId: String,
        reactionTypeId: Int = 0,
        reactionStatus: Int = 0,
        reactionInfo: MutableList<ReactionInfo>,
    ) {
        // A status of 1 means the current user has already reacted, so active 2 withdraws the
        // reaction; any other status, 0 included, sends active 1 to add it.
        val active = if (reactionStatus == 1) 2 else 1
        // With no logged-in user the sender id falls back to an empty string rather than failing.
        val fromUid = UserManager.getInstance().user?.userId ?: ""
        val toUid = extraUserData?.userId ?: ""
        // The roomId sent here comes from extraUserData, not from the roomId parameter; a null
        // room id is written into the template as the text "null".
        val reactionEntity = ReactionSendEntity(
            messageType = MessageTypeEnum.REACTION.value,
            reaction = reactionTypeId,
            active = active,
            fromUid = fromUid,
            username = UserManager.getInstance().user?.username ?: "",
            toUid = toUid,
            messageId = msgId,
            roomId = "${extraUserData?.roomId}"
        )
        // The list is the row's own mutable list, so the removal or addition is seen by the caller
        // and the next popup. The loop breaks right after remove, because continuing a for-each
        // after removing from the list would throw a ConcurrentModificationException.
        if (active == 2) {
            for (info in reactionInfo) {
                if (info.type == reactionTypeId) {
                    reactionInfo.remove(info)
                    break
                }
            }
        } else {
            // A new reaction is stored locally with reacted and total both set to 1.
            reactionInfo.add(ReactionInfo(reacted = 1, total = 1, type = reactionTypeId))
        }
        // The local list is saved before the socket send, and the send is skipped when
        // WsManager.getDefault() is null, so the screen can show the change even if nothing left
        // the device.
        viewModel.updateReactionStatusMessage(msgId, roomId, reactionInfo)
        WsManager.getDefault()?.sendMessage(JsonUtil.toJson(reactionEntity))
    }

    /**
     * 消息 copy、unsend 及表情弹窗
     */
    fun recallOrCopyMessage(dataList: ArrayList<ChatMessageViewEntity>, position: Int, view: View) {
        // An empty list does nothing; position is not range-checked and must index an existing
        // row.
        if (dataList.isNotEmpty()) {
            val messageData = dataList[position]
            // When the row has no attached Conversation, every field below is read from the row
            // entity itself (message, historyId, created); the else branch reads the Conversation
            // instead.
            val conversation = messageData.webSocketData
            if (conversation == null) {
                // Three sticker type ids count as stickers; they get no popup when sent by the
                // partner.
                val isStickerType: Boolean = messageData.messageType == MESSAGE_TYPE_STICKER_CUSTOM.value
                        || messageData.messageType == MESSAGE_TYPE_STICKER_ICON.value
                        || messageData.messageType == MESSAGE_TYPE_STICKER_ANIM.value
                // Only text, voice, reply, image, auto-reply and sticker messages open anything;
                // any other type returns silently.
                if ((messageData.messageType == MessageTypeIdEnum.TEXT.value
                            || messageData.messageType == MessageTypeIdEnum.VOICE.value
                            || messageData.messageType == MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value
                            || messageData.messageType == MessageTypeIdEnum.IMAGE.value
                            || messageData.messageType == MessageTypeIdEnum.MESSAGE_TYPE_AUTO_REPLY.value || isStickerType)
                ) {
                    // An auto-reply message opens a popup only when the current user sent it.
                    if ((messageData.messageType == MessageTypeIdEnum.MESSAGE_TYPE_AUTO_REPLY.value)) {
                        if (!isSender(messageData.sender.profile.userId)) {
                            return
                        }
                    }
                    // Own messages always get the copy/unsend popup, whatever the reaction flag
                    // says.
                    if (messageData.sender.profile.userId == UserManager.getInstance().user?.userId) { //发送方消息
                        showRecallPopupWindow(
                            content = messageData.message,
                            view = view,
                            messageId = messageData.historyId,
                            messageType = "${messageData.messageType}",
                            created = messageData.created,
                            showRecall = messageData.sender.profile.userId == UserManager.getInstance().user?.userId
                        )
                    } else {
                        if (isStickerType) {
                            //贴纸消息只解析描述，不弹窗
                            when (messageData.messageType) {
                                MESSAGE_TYPE_STICKER_ICON.value -> {
                                    ChatStickerHelper.getIconDescription(messageData.message)
                                }

                                MESSAGE_TYPE_STICKER_ANIM.value -> {
                                    ChatStickerHelper.getJsonEmojiDescription(messageData.message)
                                }
                            }
                        } else {
                            // The need_msg_reaction boolean resource picks between the reaction
                            // popup and the plain copy popup for the partner's messages.
                            if (boolean(com.ralrofen.common.R.bool.need_msg_reaction)) {
                                // Support and team-channel chats skip reactions. Because the
                                // sender here is not the current user, showRecall evaluates to
                                // false, so only copy can appear, and only for text types.
                                if (extraUserData?.isSupport == true || extraUserData?.isTeamChannel == true) {
                                    showRecallPopupWindow(
                                        content = messageData.message,
                                        view = view,
                                        messageId = messageData.historyId,
                                        messageType = "${messageData.messageType}",
                                        created = messageData.created,
                                        showRecall = messageData.sender.profile.userId == UserManager.getInstance().user?.userId
                                    )
                                } else {
                                    // A detectedStatus of 1 opens no popup at all.
                                    if(messageData.detectedStatus == 1){
                                        return
                                    }
                                    // An image with a blank url opens no popup, so the reaction
                                    // and reply options never work on an image without a url.
                                    if (messageData.messageType == MessageTypeIdEnum.IMAGE.value
                                        && messageData.url.isBlank()
                                    ) {
                                        return
                                    }
                                    // reactionInfo is passed by reference, so reactions toggled in
                                    // the popup change this row's list in place.
                                    showReactionPopupWindow(
                                        content = messageData.message,
                                        view = view,
                                        messageId = messageData.historyId,
                                        messageType = "${messageData.messageType}",
                                        imageTypeUrl = messageData.url,
                                        created = messageData.created,
                                        showRecall = messageData.sender.profile.userId == UserManager.getInstance().user?.userId,
                                        roomId = messageData.roomId,
                                        reactionInfo = messageData.reactionInfo,
                                        voiceDuration = "${messageData.duration}"
                                    )
                                }
                            } else {
                                // With reactions turned off, the partner's messages get the copy
                                // popup only, since showRecall evaluates to false here.
                                showRecallPopupWindow(
                                    content = messageData.message,
                                    view = view,
                                    messageId = messageData.historyId,
                                    messageType = "${messageData.messageType}",
                                    created = messageData.created,
                                    showRecall = messageData.sender.profile.userId == UserManager.getInstance().user?.userId
                                )
                            }
                        }
                    }
                }
            }
            else {
                // Mirrors the branch above for rows backed by a Conversation. This path also drops
                // images still in SENDING status and has no support/team-channel check.
                val isStickerType: Boolean = conversation.typeId == MESSAGE_TYPE_STICKER_CUSTOM.value
                        || conversation.typeId == MESSAGE_TYPE_STICKER_ICON.value
                        || conversation.typeId == MESSAGE_TYPE_STICKER_ANIM.value
                if ((conversation.typeId == MessageTypeIdEnum.TEXT.value
                            || conversation.typeId == MessageTypeIdEnum.VOICE.value
                            || conversation.typeId == MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value
                            || conversation.typeId == IMAGE.value
                            || conversation.typeId == MESSAGE_TYPE_AUTO_REPLY.value || isStickerType)
                ) {
                    if ((conversation.typeId == MessageTypeIdEnum.MESSAGE_TYPE_AUTO_REPLY.value)) { //自动消息
                        // isSender compares against the current user id, so a partner's auto-reply
                        // returns here.
                        if (!isSender(conversation.fromUid)) {
                            return
                        }
                    }
                    //图片消息 发送中不处理
                    if (conversation.typeId == IMAGE.value) {
                        if (conversation.status == MessageStatusEnum.SENDING.value) {
                            return
                        }
                    }
                    // The sender check uses the Conversation's fromUid rather than a nested
                    // profile.
                    if (conversation.fromUid == UserManager.getInstance().user?.userId) { //发送方消息
                        showRecallPopupWindow(
                            content = conversation.content,
                            view = view,
                            messageId = conversation.messageId,
                            messageType = "${conversation.typeId}",
                            created = conversation.time,
                            showRecall = conversation.fromUid == UserManager.getInstance().user?.userId
                        )
                    } else {
                        if (isStickerType) {
                            //贴纸消息只解析描述，不弹窗
                            when (conversation.typeId) {
                                MESSAGE_TYPE_STICKER_ICON.value -> {
                                    ChatStickerHelper.getIconDescription(conversation.message)
                                }

                                MESSAGE_TYPE_STICKER_ANIM.value -> {
                                    ChatStickerHelper.getJsonEmojiDescription(conversation.message)
                                }
                            }
                        } else {
                            if (boolean(com.ralrofen.common.R.bool.need_msg_reaction)) {
                                // As in the entity path, a detectedStatus of 1 blocks the popup.
                                if(conversation.detectedStatus == 1){
                                    return
                                }
                                // The Conversation url is nullable, so both null and blank count
                                // as missing.
                                if (conversation.typeId == MessageTypeIdEnum.IMAGE.value
                                    && conversation.url.isNullOrBlank()
                                ) {
                                    return
                                }
                               // A null url is passed on as an empty string, which the reply draft
                               // later stores as imageTypeUrl.
                               showReactionPopupWindow(
                                    content = conversation.content,
                                    view = view,
                                    messageId = conversation.messageId,
                                    messageType = "${conversation.typeId}",
                                    imageTypeUrl = conversation.url ?: "",
                                    created = conversation.time,
                                     showRecall = conversation.fromUid == UserManager.getInstance().user?.userId,
                                     roomId = conversation.roomId,
                                     reactionInfo = conversation.reactionInfo,
                                     voiceDuration = "${conversation.duration}"
                                )
                            } else {
                                showRecallPopupWindow(
                                    content = conversation.content,
                                    view = view,
                                    messageId = conversation.messageId,
                                    messageType = "${conversation.typeId}",
                                    created = conversation.time,
                                    showRecall = conversation.fromUid == UserManager.getInstance().user?.userId
                                )
                            }

                        }
                    }
                }
            }

        }
    }

    /**
     * 显示弹出popupWindow
     */
    fun showRecallPopupWindow(
        content: String,
        view: View,
        messageId: String,
        messageType: String,
        created: Long,
        showRecall: Boolean = true,
    ) {
        // Nothing shows while the input layout is hidden or gone, and an empty messageId also
        // suppresses the popup.
        if(views.layoutInput.visibility == View.VISIBLE){
            if (messageId.isNotEmpty()) {
                // Copy is offered only for text, reply and auto-reply types; the enum values are
                // compared as strings because messageType arrives as text.
                ChatPopUtils.getInstance().showCopyOrRecall(
                    clickView = view,
                    rvChat = views.rvList,
                    heightLayout = views.rootLinearView,
                    showCopy = messageType == "${MessageTypeIdEnum.TEXT.value}" || messageType == "${MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value}" || messageType == "${MessageTypeIdEnum.MESSAGE_TYPE_AUTO_REPLY.value}",
                    showReCall = showRecall
                ) { itemView ->
                    when (itemView.id) {
                        R.id.copy -> {
                            // Copies the given content as plain text; for a reply message this is
                            // the message body passed in, not any quoted part.
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText(
                                "copy message", //纯文本
                                content
                            )
                            clipboard.setPrimaryClip(clip)
                        }

                        R.id.recall -> {
                            // Unsend does not act at once; it opens the confirmation dialog first.
                            sendRecallMessage(messageId, created)
                        }
                    }
                }
            }
        }

    }

    fun sendRecallMessage(messageId: String, created: Long) {
        // The cancel action does nothing; all recall work runs only when the confirm button is
        // pressed.
        CustomAlertDialog(
            context = context,
            content = string(R.string.chat_unsend_tips),
            leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = "UNSEND",
            leftAction = {},
            rightAction = {
                val recallEntity = CommonMessageResponseEntity(
                    type = MessageTypeEnum.RECALL.value,
                    typeId = MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value,
                    fromUid = UserManager.getInstance().user?.userId ?: "",
                    toUid = extraUserData?.userId ?: "",
                    content = string(R.string.sender_recall),
                    created = created,
                    messageId = messageId,
                    roomId = "${extraUserData?.roomId}",
                    clientMessageId = "android-${UUID.randomUUID()}",
                    uid = SharedPreferenceUtil.get("client_id", ""),
                )
                viewModel.updateMessageContent(
                    messageId,
                    string(R.string.sender_recall),
                    "${extraUserData?.roomId}",
                    MessageTypeEnum.RECALL.value,
                    MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value
                )
                WsManager.getDefault()?.sendMessage(JsonUtil.toJson(recallEntity))
                viewModel.getChatListByRoomId("${extraUserData?.roomId}") { dataList ->
                    if (chatMerge.addCanMessageForFreeTip && !checkIsShowTips(dataList)) {
                        chatMerge.addCanMessageForFreeTip = false
                    }
                }
            }
        ).show()
    }

    /**
     * Returns true as soon as any message in the list is text, image, voice or video; an empty
     * list or one holding only other types gives false. The loop does not stop early, but the
     * result is the same.
     */
    fun checkIsShowTips(dataList: List<Conversation>): Boolean {
        var isShowTip = false
        for (item in dataList) {
            item.let {
                if (item.typeId == MessageTypeIdEnum.TEXT.value
                    || item.typeId == MessageTypeIdEnum.IMAGE.value
                    || item.typeId == MessageTypeIdEnum.VOICE.value
                    || item.typeId == MessageTypeIdEnum.VIDEO.value
                ) {
                    isShowTip = true
                }
            }
        }
        return isShowTip
    }


    /**
     * 显示表情弹窗
     */
    private fun showReactionPopupWindow(
                                content: String,
                                view: View,
                                messageId: String,
                                messageType: String,
                                imageTypeUrl: String,  //图片消息时为图片url
                                created: Long,
                                showRecall: Boolean = true,
        roomId: String,
        reactionInfo: MutableList<ReactionInfo>,
        voiceDuration: String
    ) {
        // Uses the same visibility and messageId gates as the recall popup, but anchors to
        // rootLinearReactionView instead.
        if(views.layoutInput.visibility == View.VISIBLE) {
            if (messageId.isNotEmpty()) {
                // Reply is offered for text, reply, image and voice, unlike copy, which covers
                // text, reply and auto-reply; auto-reply messages can be copied but not replied
                // to.
                ChatPopUtils.getInstance().showReaction(
                    clickView = view,
                    rvChat = views.rvList,
                    heightLayout = views.rootLinearReactionView,
                    showCopy = messageType == "${MessageTypeIdEnum.TEXT.value}" || messageType == "${MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value}" || messageType == "${MessageTypeIdEnum.MESSAGE_TYPE_AUTO_REPLY.value}",
                    showReCall = showRecall,
                    showReply = messageType == "${MessageTypeIdEnum.TEXT.value}" || messageType == "${MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value}" ||
                            messageType == "${MessageTypeIdEnum.IMAGE.value}" || messageType == "${MessageTypeIdEnum.VOICE.value}",
                    emojiClick = { customReactionOptionInfo ->
                        when (customReactionOptionInfo.id) {
                            //AGREE 与 NICE 均按 NICE 发送
                            MessageReactionTypeIdEnum.LOVE.value -> {
                                // Each emoji toggles: the current reacted flag for that type
                                // decides whether sendReactionMessage adds or removes it. Example:
                                // no LOVE entry gives status 0, so it is added; a LOVE entry with
                                // reacted 1 is removed.
                                AnalysisHelper.logEvent("Message_Emoji_Heart_Click")
                               val reactionStatus = getReactionStatus(
                                    reactionInfo,
                                    "${MessageReactionTypeIdEnum.LOVE.value}"
                                )
                                sendReactionMessage(messageId, roomId,MessageReactionTypeIdEnum.LOVE.value,reactionStatus,reactionInfo)
                            }

                            MessageReactionTypeIdEnum.KISS.value -> {
                                AnalysisHelper.logEvent("Message_Emoji_Wink_Click")
                                val reactionStatus = getReactionStatus(
                                    reactionInfo,
                                    "${MessageReactionTypeIdEnum.KISS.value}"
                                )
                                sendReactionMessage(messageId, roomId,MessageReactionTypeIdEnum.KISS.value,reactionStatus,reactionInfo)
                            }

                            MessageReactionTypeIdEnum.AGREE.value, MessageReactionTypeIdEnum.NICE.value -> {
                                AnalysisHelper.logEvent("Message_Emoji_Agree_Click")
                                // The status is looked up under NICE, so an entry stored under the
                                // AGREE type is never consulted for this toggle.
                                val reactionStatus = getReactionStatus(
                                    reactionInfo,
                                    "${MessageReactionTypeIdEnum.NICE.value}"
                                )
                                sendReactionMessage(messageId, roomId,MessageReactionTypeIdEnum.NICE.value,reactionStatus,reactionInfo)

                            }
                        }
                    },
                    click = { itemView ->
                        when (itemView.id) {
                            // Same clipboard copy as in the recall popup, using the content
                            // captured when the popup opened.
                            R.id.ll_copy -> {
                                val clipboard =
                                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                val clip = ClipData.newPlainText(
                                    "copy message", //纯文本
                                    content
                                )
                                clipboard.setPrimaryClip(clip)
                            }

                            R.id.ll_unsent -> {
                                // Shares the confirmation dialog and recall flow with the plain
                                // popup.
                                sendRecallMessage(messageId, created)
                            }
                            R.id.ll_reply -> {
                                AnalysisHelper.logEvent("MESSAGE_REPLY_CLICK")
                                // Packs the replied-to message into a cache entity; for voice, the
                                // duration travels as text, and imageTypeUrl is empty for
                                // non-images.
                                val textMessage = MessageReplyCacheEntity()
                                textMessage.content = content
                                textMessage.messageId = messageId
                                textMessage.imageTypeUrl = imageTypeUrl
                                textMessage.messageType = messageType
                                textMessage.voiceDuration = voiceDuration
                                // The draft is saved per partner, keyed by the prefix plus
                                // extraUserData's userId (the text "null" when it is missing),
                                // before chatMerge shows the reply bar.
                                SharedPreferenceUtil.put(
                                    "KEY_USER_MSG_DRAFT_REPLY" + extraUserData?.userId,
                                    JsonUtil.toJson(textMessage)
                                )
                                chatMerge.sendReplyMessage(textMessage)
                                chatMerge.replyMessageAction()
                                // The keyboard opens last, after a 100 delay passed to
                                // showSoftInput, so the input is focused once the reply bar is in
                                // place.
                                lifecycleOwner.showSoftInput(views.etInput, 100)
                            }
                        }
                    }
                )
            }
        }

    }


    //消息发送失败重发
    fun reSendFailedMessage(dataList: ArrayList<ChatMessageViewEntity>, position: Int) {
        // position is not range-checked; a row without a Conversation is ignored entirely.
        val item = dataList[position]
        item.webSocketData?.let {
            // When chatting is not allowed, nothing is resent and only the upgrade path below may
            // run.
            val canChat = chatMerge.canChat
            if (canChat) {
                when {
                    // A text resend reuses the original localId and content and marks isResend 1.
                    it.typeId == MessageTypeIdEnum.TEXT.value -> {
                        chatMerge.sendMessage(
                            SendMessageEntity(
                                messageType = it.type,
                                toUid = extraUserData?.userId ?: "",
                                localId = it.localId,
                                liveRoomId = "${extraUserData?.roomId}",
                                messageContent = it.message,
                                messageTypeId = it.typeId,
                                isResend = 1,
                            )
                        )
                    }
                    // Icon and animated stickers resend like text, with no url or attachment;
                    // custom stickers are handled further down.
                    it.typeId == MESSAGE_TYPE_STICKER_ICON.value ||
                            it.typeId == MESSAGE_TYPE_STICKER_ANIM.value->{
                        chatMerge.sendMessage(
                            SendMessageEntity(
                                messageType = it.type,
                                toUid = extraUserData?.userId ?: "",
                                localId = it.localId,
                                liveRoomId = "${extraUserData?.roomId}",
                                messageContent = it.message,
                                messageTypeId = it.typeId,
                                isResend = 1,
                            )
                        )
                    }
                    it.typeId == IMAGE.value -> {
                        // A url starting with "http" counts as already uploaded, so the image is
                        // resent by url and attachId without uploading again. isDetected follows
                        // the app_send_image_detect resource flag.
                        if (it.url.orEmpty().startsWith("http")) {
                            val conversationRoomId = extraUserData?.roomId
                            chatMerge.sendMessage(
                                SendMessageEntity(
                                    messageType = it.type,
                                    toUid = extraUserData?.userId ?: "",
                                    localId = it.localId,
                                    liveRoomId = "$conversationRoomId",
                                    messageContent = it.message,
                                    messageTypeId = it.typeId,
                                    messageUrl = it.url,
                                    attachId = it.attachId ?: "",
                                    isDetected = if (boolean(com.ralrofen.common.R.bool.app_send_image_detect)) 1 else 0,
                                    isResend = 1
                                )
                            )
                        } else {
                            try {
                                // The existence check uses the url, but compression reads
                                // localPhotoPath; a missing file shows a toast and returns before
                                // the status update.
                                if (!FileUtils.isFileExists(it.url)) {
                                    ToastUtils.textToast(string( com.ralrofen.common.R.string.chat_fragment_file_not_found))
                                    return
                                }
                                chatMerge.compressorAndSendImage(
                                    it.localPhotoPath,
                                    it.localId,
                                    it.localPhotoPath
                                )
                            }catch (e:Exception){
                                // On any exception, compression is retried with the url as the
                                // source.
                                Flog.e(e.message)
                                // 出错时按 url 重新压缩发送
                                chatMerge.compressorAndSendImage(it.url, it.localId,it.localPhotoPath)
                            }

                        }
                    }
                    it.typeId == MessageTypeIdEnum.VOICE.value -> {
                        // Example: duration "12" gives 12; null or unparsable text such as "abc"
                        // gives 0.
                        val duration = try {
                            it.duration?.toInt()
                        } catch (e: Exception) {
                            0
                        }?:0
                        // A zero or negative duration returns without sending or changing the
                        // status.
                        if (duration <= 0) return
                        // An uploaded voice message is resent as a SAY message with the audio
                        // summary text, its url, attachId, local path and parsed duration.
                        if (it.url.orEmpty().startsWith("http")) {
                            chatMerge.sendMessage(
                                SendMessageEntity(
                                    messageType = MessageTypeEnum.SAY.value,
                                    toUid = extraUserData?.userId ?: "",
                                    localId = it.localId,
                                    liveRoomId = "${extraUserData?.roomId}",
                                    messageContent = string( R.string.summary_audio),
                                    messageTypeId = MessageTypeIdEnum.VOICE.value,
                                    messageUrl = it.url,
                                    attachId = it.attachId ?: "",
                                    messageLocalUrl = it.localPhotoPath,
                                    duration = duration,
                                    isResend = 1
                                )
                            )
                        } else {
                            try {
                                // A null or empty local path returns quietly, and a path that does
                                // not exist shows the not-found toast; in both cases the status is
                                // left unchanged.
                                val file = it.localPhotoPath ?: return
                                if (file.isEmpty()) return
                                if (!FileUtils.isFileExists(file)) {
                                    ToastUtils.textToast(string( com.ralrofen.common.R.string.chat_fragment_file_not_found))
                                    return
                                }
                                chatMerge.sendAudioFile(File(file), duration, item.localId)
                            } catch (e: Exception) {
                                Flog.e(e.message)
                            }
                        }
                    }
                    // Custom stickers carry attachId and url and are always sent with isDetected
                    // 0.
                    it.typeId == MESSAGE_TYPE_STICKER_CUSTOM.value -> {
                        chatMerge.sendMessage(
                            SendMessageEntity(
                                messageType = it.type,
                                toUid = extraUserData?.userId ?: "",
                                localId = it.localId,
                                liveRoomId = "${extraUserData?.roomId}",
                                messageContent = it.message,
                                messageTypeId = it.typeId,
                                attachId = it.attachId ?: "",
                                messageUrl = it.url,
                                isDetected = 0,
                                isResend = 1,
                            )
                        )
                    }
                }
                // Reached only when no branch returned early; the row is then set to SENDING under
                // its localId, with an empty first argument.
                viewModel.updateConversationMessageStatus(
                    "",
                    it.localId,
                    MessageStatusEnum.SENDING.value,
                    "${extraUserData?.roomId}"
                )
            } else {
                //非会员引导升级
                val isNeedToConcurrence =
                    UserManager.getInstance().user?.isGold ?: true
                // A non-gold user is sent to the upgrade screen, and the message is set to
                // SEND_FAILED when it has a localId.
                if (!isNeedToConcurrence) {
                    chatMerge.goToUpgrade()
                    if (it.localId.isNotEmpty()) {
                        viewModel.updateConversationMessageStatus(
                            "",
                            it.localId,
                            MessageStatusEnum.SEND_FAILED.value,
                            "${extraUserData?.roomId}"
                        )
                    }

                }
            }
        }
    }

    /**
     * When the partner hides their profile from me, tells me so (at most three times, as opening
     * their profile does) and returns true: the wink back does not go.
     */
    fun resetRequestHiddenPopup(context: Context, userEntity: UserEntity): Boolean {
        // Only a hidden value of exactly 1 counts; any other value returns false without opening
        // anything.
        if (userEntity.hidden != 1) return false
        // Opens the partner's profile tagged with pageFrom "Message_Chat" and isHidden true, then
        // reports true to the caller.
        goProfile(userId = userEntity.userId, pageFrom = "Message_Chat", isHidden = true, context = context)
        return true
    }

    fun updateBoltMessageOp(messageId: String) {
        // The timestamp is in whole seconds, not milliseconds.
        val currentTimeMillis = System.currentTimeMillis() / 1000
        viewModel.updateBoltMessageOp(messageId,currentTimeMillis)
    }

    fun updateBoltMessageSelf(messageId: String) {
        // Same seconds-based timestamp as updateBoltMessageOp, passed to the self variant.
        val currentTimeMillis = System.currentTimeMillis() / 1000
        viewModel.updateBoltMessageSelf(messageId,currentTimeMillis)
    }

    private fun isSender(fromUid: String): Boolean {
        // When no user is logged in, the comparison is against null and gives false for every uid.
        return fromUid == UserManager.getInstance().user?.userId
    }

    fun cancelEmojiStatus(emojiType: Int, chatMessageViewEntity: ChatMessageViewEntity) {
        // Reactions on the attached Conversation take priority over the row entity's own list.
        val chatMessageData = (chatMessageViewEntity.webSocketData?.reactionInfo
            ?: chatMessageViewEntity.reactionInfo)
        // 只处理已点过的表情
        val reactedItem = chatMessageData.firstOrNull { item -> item.type == emojiType } ?: return
        // Entries whose reacted flag is not 1 are left alone, so this method can only withdraw a
        // reaction, never add one.
        if (reactedItem.reacted != 1) return
        val messageId = chatMessageViewEntity.historyId
        val roomId = chatMessageViewEntity.roomId
        // For LOVE and KISS, getReactionStatus finds the same first matching entry and returns 1,
        // so sendReactionMessage sends active 2 and removes it. The AGREE/NICE case looks up NICE,
        // as in the popup.
        when(emojiType){
            MessageReactionTypeIdEnum.LOVE.value -> {
                AnalysisHelper.logEvent("Message_Emoji_Heart_Click")
                val reactionStatus = getReactionStatus(
                    chatMessageData,
                    "${MessageReactionTypeIdEnum.LOVE.value}"
                )
                sendReactionMessage(messageId, roomId, MessageReactionTypeIdEnum.LOVE.value,reactionStatus,chatMessageData)
            }

            MessageReactionTypeIdEnum.KISS.value -> {
                AnalysisHelper.logEvent("Message_Emoji_Wink_Click")
                val reactionStatus = getReactionStatus(
                    chatMessageData,
                    "${MessageReactionTypeIdEnum.KISS.value}"
                )
                sendReactionMessage(messageId, roomId, MessageReactionTypeIdEnum.KISS.value,reactionStatus,chatMessageData)

            }
            MessageReactionTypeIdEnum.AGREE.value, MessageReactionTypeIdEnum.NICE.value -> {
                AnalysisHelper.logEvent("Message_Emoji_Agree_Click")
                val reactionStatus = getReactionStatus(
                    chatMessageData,
                    "${MessageReactionTypeIdEnum.NICE.value}"
                )
                sendReactionMessage(messageId, roomId, MessageReactionTypeIdEnum.NICE.value,reactionStatus,chatMessageData)

            }
        }
    }


}

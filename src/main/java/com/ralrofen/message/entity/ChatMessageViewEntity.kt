package com.ralrofen.message.entity

import com.ralrofen.common.data.entity.BoltInfoEntity
import com.ralrofen.common.data.entity.ChatRoomInviteInfo
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.VideoStatus
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.db.Conversation
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * One chat-room message as the server keeps it (history pages) and the room list shows it.
 * Field names are the JSON keys.
 */
data class ChatMessageViewEntity(
    /** The message id; history pages are asked for older than it. */
    var historyId: String = "",
    /** The room type ([com.ralrofen.message.msgenum.MessageRoomType] value) and room id. */
    var groupType: String = "",
    var groupId: String = "",
    /** [MessageTypeIdEnum] value: text, image ... */
    var msgTypeId: Int = MessageTypeIdEnum.TEXT.value,
    var content: String = "",
    /** The picture of an image message. */
    var url: String = "",
    var sender: ChatRoomSenderEntity = ChatRoomSenderEntity(),
    /** In the anonymous room: the name and picture the sender goes by. */
    var anonymousName: String = "",
    var anonymousAvatar: String = "",
    /** A reply: the message answered, its sender and text or picture. */
    var replyMessageId: String = "",
    var replyToUserId: String = "",
    var replyToName: String = "",
    var replyContent: String = "",
    var replyImageUrl: String = "",
    /** 1 once the sender took the message back. */
    var recalled: Int = 0,
    /** Seconds since the epoch. */
    var created: Long = 0,
    /** Picked in a report list (local only). */
    var hasSelected: Boolean = false,
    /** 1 when a report list shows this message's time (local only). */
    var showTime: Int = 0,
    // One-to-one chats: a history row has [messageType] (a MessageTypeIdEnum value), [fromUid] /
    // [userId] (sender / receiver) and [historyId]; a message that came over the socket or was
    // sent from here also carries its stored row, [webSocketData].
    var messageType: Int = 0,
    var roomId: String = "",
    var messageId: String = "",
    var userId: String = "",
    var fromUid: String = "",
    var username: String = "",
    var avatar: String = "",
    var localId: String = "",
    /** Seconds since the epoch. */
    var time: Long = 0,
    var typeId: Int = 0,
    /** A MessageStatusEnum value. */
    var status: Int = 0,
    var x_info: String = "",
    var attachId: String = "",
    var duration: Int = 0,
    var width: Int = 0,
    var height: Int = 0,
    /** 1 when the picture was held back by the nudity check. */
    var detectedStatus: Int = 0,
    var canAccessMyPrivate: Int = 0,
    var companyInfo: CompanionInfo? = null,
    /** A received wink: 1 while I may wink back. */
    var canWink: Int = 0,
    var webSocketData: Conversation? = null,
    /** The partner's reaction to this message (0: none). */
    var reactionType: Int = 0,
    var reactionInfo: MutableList<ReactionInfo> = mutableListOf(),
    var replyInfo: ReplyInfo = ReplyInfo(),
) {
    /** The text of a one-to-one message. */
    val message: String get() = content

    val messageStatus: Int get() = status

    fun xInfoChatRoomInviteWink(): XInfoChatRoomInviteWink = xInfo(XInfoChatRoomInviteWink::class.java) ?: XInfoChatRoomInviteWink()

    fun xInfoLocalStatus(): VideoStatus = xInfo(VideoStatus::class.java) ?: VideoStatus()

    fun xInfoChatRoomInviteInfo(): ChatRoomInviteInfo = xInfo(ChatRoomInviteInfo::class.java) ?: ChatRoomInviteInfo()

    fun xInfoLocalBoltInfo(): BoltInfoEntity = xInfo(BoltInfoEntity::class.java) ?: BoltInfoEntity()

    private fun <T> xInfo(type: Class<T>): T? = try {
        if (x_info.isBlank()) null else JsonUtil.fromJson(x_info, type)
    } catch (e: Exception) {
        null
    }

    /** A sticker message's picture, as the photo viewer takes it. */
    fun getStickerPhoto(): PhotoEntity = PhotoEntity(
        url = webSocketData?.url?.ifEmpty { null } ?: url,
        messageId = webSocketData?.messageId?.ifEmpty { null } ?: historyId,
    )

    /** A one-to-one message as a socket frame carried it. */
    constructor(response: CommonMessageResponseEntity) : this(
        historyId = response.messageId,
        content = response.content,
        url = response.url,
        created = if (response.created > 0) response.created else response.time,
        messageType = response.typeId,
        roomId = response.roomId,
        messageId = response.messageId,
        userId = response.toUid,
        fromUid = response.fromUid,
        username = response.username,
        avatar = response.avatar,
        localId = response.localId,
        time = if (response.time > 0) response.time else response.created,
        typeId = response.typeId,
        status = response.status,
        x_info = response.x_info,
        attachId = response.attachId,
        duration = response.duration,
        width = response.width,
        height = response.height,
        companyInfo = response.companyInfo,
    )

    val isRecalled: Boolean get() = recalled == 1

    /** A history row sent by me. */
    val isHistoryItemSender: Boolean
        get() = webSocketData == null && fromUid.isNotEmpty() && fromUid == UserManager.getInstance().user?.userId

    /** A stored (socket) row sent by me. */
    val isWebSocketItemSender: Boolean
        get() = webSocketData?.fromUid?.let { it.isNotEmpty() && it == UserManager.getInstance().user?.userId } == true
}

data class ChatRoomSenderEntity(
    var profile: ChatRoomSenderProfileEntity = ChatRoomSenderProfileEntity(),
)

/**
 * The sender as the caller may see them: blockedMe "1" when they blocked the caller, iCanSeePhoto
 * 0 when their picture is hidden from the caller, hidden / hiddenGender as on a profile.
 */
data class ChatRoomSenderProfileEntity(
    var userId: String = "",
    var username: String = "",
    var avatar: String = "",
    var gender: Int = 0,
    var age: Int = 0,
    var blockedMe: String = "0",
    var iCanSeePhoto: Int = 1,
    var hidden: Int = 0,
    var hiddenGender: Int = 0,
)

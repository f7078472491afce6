package com.ralrofen.message.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrofen.common.data.entity.BoltInfoEntity
import com.ralrofen.common.data.entity.VideoStatus
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.db.Conversation
import com.ralrofen.message.db.MessageUtil
import com.ralrofen.message.entity.ReactionInfo
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The messages of one-to-one chats kept on the device (table conversation_tab). Writes run one
 * after another on the message database's thread; callbacks come back on the main thread.
 */
class MessageConversationModel : ViewModel() {

    private val dao get() = MessageUtil.conversationDao()

    private fun write(block: suspend () -> Unit) {
        viewModelScope.launch(MessageUtil.dbDispatcher) { block() }
    }

    private fun <T> read(block: suspend () -> T, callback: (T) -> Unit) {
        viewModelScope.launch {
            val result = withContext(MessageUtil.dbDispatcher) { block() }
            callback(result)
        }
    }

    /** The chat in [roomId], kept up to date while observed. */
    fun chatList(roomId: String): LiveData<List<Conversation>> = dao.getChatListByRoomId(roomId)

    /** Reads the chat in [roomId] once. */
    fun getChatListByRoomId(roomId: String, callback: (List<Conversation>) -> Unit) =
        read({ dao.getConversationsByRoomId(roomId) }, callback)

    fun getConversationByMessageId(messageId: String, callback: (Conversation?) -> Unit) =
        read({ dao.getByMessageId(messageId) }, callback)

    fun getConversationByLocalId(localId: String, callback: (Conversation?) -> Unit) =
        read({ dao.getByLocalId(localId) }, callback)

    /** Stores a message unless it is stored already (same messageId or localId). */
    fun insertConversationItem(conversation: Conversation) = write { dao.insertIfAbsent(conversation) }

    fun insertConversationList(list: List<Conversation>) = write { list.forEach { dao.insertIfAbsent(it) } }

    /**
     * The message sent as [localId] got [status]; [messageId] (and the picture's size) come with the
     * server's answer, empty / 0 when not known yet.
     */
    fun updateConversationMessageStatus(
        messageId: String,
        localId: String,
        status: Int,
        roomId: String,
        width: Int = 0,
        height: Int = 0,
    ) = write { dao.updateStatusByLocalId(localId, status, messageId, roomId, width, height) }

    /** My messages in [roomId] still at [fromStatus] move to [status] (e.g. read by the partner). */
    fun updateMyMessagesStatus(roomId: String, myUserId: String, fromStatus: Int, status: Int) =
        write { dao.updateStatusInRoom(roomId, myUserId, fromStatus, status) }

    fun updateReportedImage(messageId: String) = write { dao.updateReportedImage(messageId) }

    fun updateFailedImageUrl(historyId: String, url: String) = write { dao.updateFailedImageUrl(historyId, url) }

    fun updateCompanyInfo(messageId: String, companyInfo: String) = write { dao.updateCompanyInfo(messageId, companyInfo) }

    /** A video call's message gets its new text, call state ([status], MessageVideoStatusEnum) and length. */
    fun updateVideoChatMessageContentByMessageId(messageId: String, content: String, status: Int, duration: Int) = write {
        dao.updateVideoChatMessageContentByMessageId(messageId, content, JsonUtil.toJson(VideoStatus(status)), duration)
    }

    fun updateReactionStatusMessage(messageId: String, roomId: String, reactionInfo: MutableList<ReactionInfo>) = write {
        val row = dao.getByMessageId(messageId) ?: return@write
        if (roomId.isNotEmpty() && row.roomId != roomId) return@write
        row.reactionInfo = reactionInfo.toMutableList()
        dao.update(row)
    }

    /** The message [messageId] was taken back: it becomes [content] of kind [type] / [typeId]. */
    fun updateMessageContent(messageId: String, content: String, roomId: String, type: String, typeId: Int) = write {
        val row = dao.getByMessageId(messageId) ?: return@write
        if (roomId.isNotEmpty() && row.roomId != roomId) return@write
        dao.update(row.copy(content = content, message = content, type = type, typeId = typeId, reactionInfo = mutableListOf()))
    }

    /** The partner opened my burn-after-reading picture [messageId] at [time] (s). */
    fun updateBoltMessageOp(messageId: String, time: Long) = updateBolt(messageId) { it.oppositeReadTime = time }

    /** I opened the burn-after-reading picture [messageId] at [time] (s). */
    fun updateBoltMessageSelf(messageId: String, time: Long) = updateBolt(messageId) { it.iReadTime = time }

    private fun updateBolt(messageId: String, change: (BoltInfoEntity) -> Unit) = write {
        val row = dao.getByMessageId(messageId) ?: return@write
        dao.update(row.copy(x_info = JsonUtil.toJson(row.xInfoLocalBoltInfo().also(change))))
    }

    /** My private album is now open (1) or closed (3) to the partner of [roomId]. */
    fun updateRequestAccessPrivatePhotoStatus(roomId: String, canAccessMyPrivate: Int) = write {
        val userId = dao.getConversationsByRoomId(roomId).firstOrNull()?.userId ?: return@write
        MessageUtil.dao().upDateLastCanAccessMyPrivate(userId, canAccessMyPrivate)
    }

    /** Whether I can still wink at the partner of [roomId]. */
    fun updateConversationCanWinkByRoomId(roomId: String, canWink: Int) = write {
        MessageUtil.dao().updateConversationCanWinkByRoomId(roomId, canWink)
    }

    /** Removes the message sent as [localId]; [callback] runs once it is gone. */
    fun deleteMessageByLocalId(localId: String, roomId: String, callback: () -> Unit = {}) =
        read({ dao.deleteByLocalId(localId, roomId) }) { callback() }

    fun deleteChatByRoomId(roomId: String) = write { dao.deleteByRoomId(roomId) }
}

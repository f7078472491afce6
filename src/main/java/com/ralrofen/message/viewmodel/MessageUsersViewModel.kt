package com.ralrofen.message.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.ralrofen.common.data.entity.VideoStatus
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.db.Conversation
import com.ralrofen.message.db.MessageUsers
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.db.MessageUtil
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Messages list kept on the device: what the list shows ([chatUsersList], all conversations
 * or only those with unread messages) and every change to the stored conversations. Writes run
 * one after another on [MessageUtil.dbDispatcher]; callbacks come back on the main thread.
 */
class MessageUsersViewModel : ViewModel() {

    private val dao get() = MessageUtil.dao()

    /** true: the list shows only conversations with unread messages. */
    val showUnreadOnly = MutableLiveData(false)

    /** true until the stored list has been read for the first time. */
    val isInitGetAllUsers = MutableLiveData(true)

    /** The conversations to show, pinned first, then by the last message. */
    val chatUsersList: LiveData<List<ChatUsersListEntity>> = showUnreadOnly.switchMap { unreadOnly ->
        (if (unreadOnly) dao.getAllUnReadUsers() else dao.getAllUsers()).map { MessageUtil.messageUserToChatUser(it) }
    }

    /** The conversations with unread messages (for the unread filter's count). */
    val unreadUsersList: LiveData<List<MessageUsers>> by lazy { dao.getAllUnReadUsers() }

    private fun write(block: suspend () -> Unit) {
        viewModelScope.launch(MessageUtil.dbDispatcher) { block() }
    }

    /** Reads every stored conversation once and hands the list to [callback]. */
    fun getAllChatUsers(callback: (List<MessageUsers>) -> Unit) {
        viewModelScope.launch {
            val list = withContext(MessageUtil.dbDispatcher) { dao.getAllChatUsers() }
            callback(list)
        }
    }

    fun insertMessageUsersList(list: List<MessageUsers>) = write { dao.insertList(list) }

    /** Replaces the stored list with [list] (a refresh from the server), then calls [callback] with it. */
    fun pullToRefresh(list: List<MessageUsers>, callback: (List<MessageUsers>) -> Unit) {
        viewModelScope.launch {
            withContext(MessageUtil.dbDispatcher) { dao.pullToRefresh(list) }
            callback(list)
        }
    }

    fun deleteMessageUsers(user: MessageUsers) = write { dao.delete(user) }

    /** Stores the whole row again (last message, counters, pin ...). */
    fun upDateLastMessage(user: MessageUsers) = write { dao.upDateLastMessage(user) }

    fun updateConversationItemCanChat(user: ChatUsersListEntity) = upDateLastMessage(MessageUtil.chatUserToMessageUser(user))

    fun cleanUpUnReadCount(userId: String) = write { dao.cleanUpUnReadCount(userId) }

    fun upDateLastCanAccessMyPrivate(userId: String, canAccessMyPrivate: Int) =
        write { dao.upDateLastCanAccessMyPrivate(userId, canAccessMyPrivate) }

    /** [topTime] in seconds; 0 unpins. */
    fun updateTopTime(userId: String, topTime: Long) = write { dao.updateTopTime(userId, topTime) }

    fun updateChatThemeData(userId: String, backgroundUrl: String, backgroundAttachId: String) =
        write { dao.updateChatThemeData(userId, backgroundUrl, backgroundAttachId) }

    fun updateDraft(userId: String, draftCreated: Long, lastMessageCreated: Long, draft: String) =
        write { dao.updateDraft(userId, draftCreated, lastMessageCreated, draft) }

    /** The partner's account is usable again (status 1). */
    fun updateUserStatus(userId: String, status: Int = 1) = write { dao.updateUserStatus(userId, status) }

    /** The team channel's conversation can (isOpen) or cannot be pinned and deleted. */
    fun updateTeamChannelIsOpen(isOpen: Boolean) = write {
        dao.updateTeamChannelIsOpen(MessageTypeIdEnum.MESSAGE_TYPE_TEAM_CHANNEL.value.toString(), if (isOpen) "1" else "0")
    }

    /** Liked / likedMe of the partner; liked 0 alone = unmatched. */
    fun updateMatchStatus(userId: String, liked: Int, likedMe: Int = liked, matchedExpired: Int = 0) =
        write { dao.updateUserListMatchStatus(userId, liked, likedMe, matchedExpired) }

    fun updateConversationReactionByRoomId(roomId: String, reactionType: Int) =
        write { dao.updateConversationReactionByRoomId(roomId, reactionType) }

    // The chat messages (table conversation_tab) as the Messages list keeps them up to date while
    // no chat is open.

    private val conversationDao get() = MessageUtil.conversationDao()

    /**
     * Stores a chat message: a row read from the database ([Conversation.id] set) is written again,
     * a new one only when the chat screen has not stored the same message already.
     */
    fun insertConversationItem(conversation: Conversation) = write {
        if (conversation.id != 0L) conversationDao.insert(conversation) else conversationDao.insertIfAbsent(conversation)
    }

    /** Stores the conversation row [user] again (e.g. its reaction cleared). */
    fun insertConversationItem(user: MessageUsers) = write { dao.insert(user) }

    /** The stored message [messageId] as a chat shows it (null when it is not stored). */
    fun getConversationByMessageId(messageId: String, callback: (ChatMessageViewEntity?) -> Unit) {
        viewModelScope.launch {
            val row = withContext(MessageUtil.dbDispatcher) { conversationDao.getByMessageId(messageId) }
            callback(row?.let { MessageUtil.conversationToChatMessage(it) })
        }
    }

    /** The stored conversation row of the chat [roomId] (null when it is not in the list). */
    fun getChatListByRoomId(roomId: String, callback: (MessageUsers?) -> Unit) {
        viewModelScope.launch {
            val rows = withContext(MessageUtil.dbDispatcher) { dao.getAllChatUsers() }
            callback(rows.firstOrNull { it.roomId == roomId })
        }
    }

    /** Stores [item] again (its row, found through the message it was read from). */
    fun updateConversationMessageStatus(item: ChatMessageViewEntity) =
        write { conversationDao.insert(MessageUtil.chatMessageConvertToMessageRepository(item)) }

    /** The message sent here as [localId] was answered by the server: [messageId], [status], size. */
    fun updateConversationMessageByLocalId(
        messageId: String,
        localId: String,
        status: Int,
        roomId: String,
        width: Int = 0,
        height: Int = 0,
    ) = write { conversationDao.updateStatusByLocalId(localId, status, messageId, roomId, width, height) }

    /** The picture check's result ([detectedStatus]) for the message [messageId]. */
    fun updateDetectedStatus(messageId: String, detectedStatus: Int) = write {
        val row = conversationDao.getByMessageId(messageId) ?: return@write
        row.detectedStatus = detectedStatus
        conversationDao.update(row)
    }

    /** A video call I started (sent as [localId]) got its server id and new text. */
    fun updateVideoChatMessageContentByLocalId(messageId: String, content: String, localId: String) = write {
        val row = conversationDao.getByLocalId(localId) ?: return@write
        row.messageId = messageId.ifEmpty { row.messageId }
        row.content = content
        row.message = content
        conversationDao.update(row)
    }

    /** A video call's message gets its new text, call state ([status], MessageVideoStatusEnum) and length. */
    fun updateVideoChatMessageContentByMessageId(messageId: String, content: String, status: Int, duration: Int) = write {
        conversationDao.updateVideoChatMessageContentByMessageId(messageId, content, JsonUtil.toJson(VideoStatus(status)), duration)
    }
}

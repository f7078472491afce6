/*
 * Converts rows in both directions between the server and display shapes and the stored Room rows:
 * ChatMessageViewEntity to and from Conversation for chat messages, and ChatUsersListEntity to and
 * from MessageUsers for the Messages list. dao() and conversationDao() look the database up anew
 * on each call, so they follow whichever account is signed in at that moment. The one write here,
 * deleteConversations, queues its deletes on dbScope, which shares dbDispatcher's single thread
 * with MessageRepository's clearing and with closing an old database.
 */
package com.ralrofen.message.db

import com.ralrofen.common.data.entity.CropInfoEntity
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.entity.ReplyInfo
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.util.concurrent.Executors

/**
 * Conversions between the server's conversation rows ([ChatUsersListEntity]) and the rows kept
 * on the device ([MessageUsers]), and list-wide changes of the stored conversations.
 */
object MessageUtil {

    /**
     * Every write to the message database goes through this one thread, so writes land in the
     * order they were asked for (e.g. removing the old list before storing the new one).
     */
    val dbDispatcher: CoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * SupervisorJob means one failed launch does not cancel the scope, so later
     * deleteConversations calls still run. Every launch queues on dbDispatcher behind the work
     * already sent there.
     */
    private val dbScope = CoroutineScope(SupervisorJob() + dbDispatcher)

    /**
     * Both accessors call MessageDatabase.getInstance each time, so after a sign-in change the
     * next call opens the new account's file. A DAO kept from an earlier call still points at the
     * old database.
     */
    fun dao(): MessageUsersDao = MessageDatabase.getInstance(BaseApplication.gContext).messageUsersDao()

    fun conversationDao(): ConversationDao = MessageDatabase.getInstance(BaseApplication.gContext).conversationDao()

    /** The stored chat row for a message shown in a chat (one that came over the socket). */
    fun chatMessageConvertToMessageRepository(item: ChatMessageViewEntity): Conversation =
        (item.webSocketData?.copy() ?: Conversation()).apply {
            // The result starts from the message's stored row, so every field not set below keeps
            // the row's value. Each ifEmpty lets an empty field of item fall back to the row: for
            // example, item.messageId "" with a stored messageId "m1" gives "m1".
            messageId = item.messageId.ifEmpty { messageId }
            historyId = item.historyId.ifEmpty { historyId }
            localId = item.localId.ifEmpty { localId }
            roomId = item.roomId.ifEmpty { roomId }
            userId = item.userId.ifEmpty { userId }
            fromUid = item.fromUid.ifEmpty { fromUid }
            username = item.username.ifEmpty { username }
            avatar = item.avatar.ifEmpty { avatar }
            // item has no type of its own; the row's type is kept, and an empty one becomes "say".
            type = type.ifEmpty { "say" }
            // The content is always taken from item, even when empty, and it fills both the
            // content and the message columns.
            content = item.content
            message = item.content
            // History rows carry their type in messageType, so a typeId of 0 falls back to it:
            // typeId 0 with messageType 3 gives 3.
            typeId = if (item.typeId != 0) item.typeId else item.messageType
            status = item.status
            // A time of 0 or below falls back to created: time 0 with created 500 gives 500.
            time = if (item.time > 0) item.time else item.created
            // An empty item url keeps the row's url, and a null stored url becomes "".
            url = item.url.ifEmpty { url ?: "" }
            attachId = item.attachId.ifEmpty { attachId ?: "" }
            // These fields are overwritten unconditionally, so a 0 or "" in item replaces the
            // stored value.
            duration = item.duration
            width = item.width
            height = item.height
            x_info = item.x_info
            detectedStatus = item.detectedStatus
            reactionType = item.reactionType
            // An empty reaction list in item leaves the stored reactions in place instead of
            // wiping them.
            if (item.reactionInfo.isNotEmpty()) reactionInfo = item.reactionInfo
            // The reply is replaced only when it differs from a freshly built ReplyInfo().
            if (item.replyInfo != ReplyInfo()) replyInfo = item.replyInfo
            // A null companyInfo in item keeps the row's value.
            companyInfo = item.companyInfo ?: companyInfo
            canWink = item.canWink
        }

    /** How a stored row shows in a chat. */
    fun conversationToChatMessage(row: Conversation): ChatMessageViewEntity = ChatMessageViewEntity(
        historyId = row.historyId,
        reactionType = row.reactionType,
        content = row.content.ifEmpty { row.message },
        url = row.url ?: "",
        created = row.time,
        messageType = row.typeId,
        roomId = row.roomId,
        messageId = row.messageId,
        userId = row.userId,
        fromUid = row.fromUid,
        username = row.username,
        avatar = row.avatar,
        localId = row.localId,
        time = row.time,
        typeId = row.typeId,
        status = row.status,
        x_info = row.x_info,
        attachId = row.attachId ?: "",
        duration = row.duration,
        width = row.width,
        height = row.height,
        detectedStatus = row.detectedStatus,
        companyInfo = row.companyInfo,
        canWink = row.canWink,
        reactionInfo = row.reactionInfo,
        replyInfo = row.replyInfo,
        webSocketData = row,
    )

    /**
     * Converts in list order, one messageUserToChatUser call per row.
     */
    fun messageUserToChatUser(list: List<MessageUsers>): List<ChatUsersListEntity> = list.map { messageUserToChatUser(it) }

    /**
     * isOnline is true only when online == 1, and isPinUp is true when topTime > 0. A null
     * cropInfo becomes a new CropInfoEntity. Columns such as distance, location and replyInfo are
     * not passed to the result.
     */
    fun messageUserToChatUser(user: MessageUsers): ChatUsersListEntity = ChatUsersListEntity(
        userId = user.userId,
        username = user.username,
        avatar = user.avatar,
        cropInfo = user.cropInfo ?: CropInfoEntity(),
        age = user.age,
        gender = user.gender,
        roomId = user.roomId,
        status = user.status,
        blockedMe = user.blockedMe,
        hidden = user.hidden,
        hiddenGender = user.hiddenGender,
        member = user.member,
        verified = user.verified,
        verifiedIncome = user.verifiedIncome,
        verifiedIncomeType = user.verifiedIncomeType,
        displayCertifiedIncomeIcon = user.displayCertifiedIncomeIcon,
        isOnline = user.online == 1,
        hiddenOnline = user.hiddenOnline,
        photoCnt = user.photoCnt,
        headline = user.headline,
        liked = user.liked,
        likedMe = user.likedMe,
        visitedMeCnt = user.visitedMeCnt,
        lastMessage = user.lastMessage,
        lastMessageSenderId = user.lastMessageSenderId,
        lastHistoryId = user.lastHistoryId,
        messageType = user.messageType,
        created = user.created,
        lastMessageCreated = user.lastMessageCreated,
        newMessageCnt = user.newMessageCnt,
        x_info = user.xInfo,
        backgroundUrl = user.backgroundUrl,
        backgroundAttachId = user.backgroundAttachId,
        realChat = user.realChat,
        reactionType = user.reactionType,
        matchedExpired = user.matchedExpired,
        matchedExpiredTime = user.matchedExpiredTime,
        canAccessMyPrivate = user.canAccessMyPrivate,
        sentMessageStatus = user.sentMessageStatus,
        sentMessageToUserStatus = user.sentMessageToUserStatus,
        canWink = user.canWink,
        isStaff = user.isStaff,
        teamChannelIsOpen = user.teamChannelIsOpen,
        isPinUp = user.topTime > 0,
        topTime = user.topTime,
        draft = user.draft,
        draftCreated = user.draftCreated,
    )

    /**
     * Each element goes through the single-row conversion below, preference reads included.
     */
    fun chatUserToMessageUser(list: List<ChatUsersListEntity>): List<MessageUsers> = list.map { chatUserToMessageUser(it) }

    /**
     * The row to store for [user]. A draft the server does not know (kept under
     * "key_user_msg_draft<userId>") is carried over, and a pinned row keeps its pin time.
     */
    fun chatUserToMessageUser(user: ChatUsersListEntity): MessageUsers {
        // The stored preference is read only when the server sent no draft; if neither has one,
        // the draft is "".
        val draft = user.draft.ifEmpty { SharedPreferenceUtil.get("key_user_msg_draft" + user.userId, "") }
        // A draftCreated of 0 or below falls back to the saved value, which defaults to 0.
        val draftCreated = if (user.draftCreated > 0) user.draftCreated else
            SharedPreferenceUtil.get("key_user_msg_draft_create" + user.userId, 0L)
        // Used for ordering only: created 100 with lastMessageCreated 250 gives 250, while the
        // created column below keeps user.created.
        val created = maxOf(user.created, user.lastMessageCreated)
        // If not pinned, the result is 0 whatever topTime says. If pinned with no time, the
        // current epoch seconds are used, which puts the row at the top of the pinned rows.
        // Example: isPinUp true and topTime 0 gives now; isPinUp false and topTime 900 gives 0.
        val topTime = when {
            !user.isPinUp -> 0L
            user.topTime > 0 -> user.topTime
            else -> System.currentTimeMillis() / 1000
        }
        // With a draft, lastMessageCreated is the later of the two times: 250 and a draftCreated
        // of 300 give 300, and without a draft it stays 250. Columns not passed here, such as
        // distance, location and replyInfo, take MessageUsers' defaults, and an insert with
        // REPLACE writes those over the stored values.
        return MessageUsers(
            userId = user.userId,
            displayCertifiedIncomeIcon = user.displayCertifiedIncomeIcon,
            age = user.age,
            avatar = user.avatar,
            cropInfo = user.cropInfo,
            blockedMe = user.blockedMe,
            draft = draft,
            draftCreated = draftCreated,
            created = user.created,
            topTime = topTime,
            lastMessageCreated = if (draft.isNotEmpty()) maxOf(created, draftCreated) else created,
            gender = user.gender,
            headline = user.headline,
            lastMessage = user.lastMessage,
            lastMessageSenderId = user.lastMessageSenderId,
            lastHistoryId = user.lastHistoryId,
            liked = user.liked,
            likedMe = user.likedMe,
            hidden = user.hidden,
            hiddenGender = user.hiddenGender,
            verifiedIncomeType = user.verifiedIncomeType,
            member = user.member,
            messageType = user.messageType,
            status = user.status,
            newMessageCnt = user.newMessageCnt,
            online = if (user.isOnline) 1 else 0,
            hiddenOnline = user.hiddenOnline,
            photoCnt = user.photoCnt,
            roomId = user.roomId,
            username = user.username,
            verified = user.verified,
            verifiedIncome = user.verifiedIncome,
            visitedMeCnt = user.visitedMeCnt,
            canAccessMyPrivate = user.canAccessMyPrivate,
            realChat = user.realChat,
            reactionType = user.reactionType,
            matchedExpired = user.matchedExpired,
            matchedExpiredTime = user.matchedExpiredTime,
            sentMessageStatus = user.sentMessageStatus,
            canWink = user.canWink,
            sentMessageToUserStatus = user.sentMessageToUserStatus,
            isStaff = user.isStaff,
            teamChannelIsOpen = user.teamChannelIsOpen,
            backgroundUrl = user.backgroundUrl,
            backgroundAttachId = user.backgroundAttachId,
            xInfo = user.x_info,
        )
    }

    /** Removes these conversations from the device (before a full refresh stores the new list). */
    fun deleteConversations(list: List<ChatUsersListEntity>) {
        // An empty list returns without launching anything.
        if (list.isEmpty()) return
        // The conversion runs on the calling thread. Only the userId matters to the delete, since
        // it matches on the primary key.
        val rows = chatUserToMessageUser(list)
        // The method returns at once, so the rows may still be stored when it returns. The deletes
        // run later, after any work queued earlier on dbDispatcher, and dao() is looked up when
        // they run.
        dbScope.launch {
            // Each row is deleted on its own, not in one transaction, and a userId with no stored
            // row deletes nothing.
            rows.forEach { dao().delete(it) }
        }
    }
}

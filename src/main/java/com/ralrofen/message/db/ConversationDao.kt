package com.ralrofen.message.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

/**
 * The messages of the one-to-one chats kept on the device (table conversation_tab), oldest first.
 */
@Dao
interface ConversationDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: Conversation): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertList(entities: List<@JvmWildcard Conversation>)

    /**
     * Stores [entity] unless a row with its messageId (or, for a message sent from here, its
     * localId) is stored already; true when it was stored. One transaction, so two listeners
     * storing the same socket message keep one row.
     */
    @Transaction
    suspend fun insertIfAbsent(entity: Conversation): Boolean {
        if (entity.messageId.isNotEmpty() && getByMessageId(entity.messageId) != null) return false
        if (entity.localId.isNotEmpty() && getByLocalId(entity.localId) != null) return false
        insert(entity)
        return true
    }

    @Update
    suspend fun update(entity: Conversation)

    @Delete
    suspend fun delete(entity: Conversation)

    /** The chat in [roomId], kept up to date while observed. */
    @Query("SELECT * FROM conversation_tab WHERE roomId = :roomId ORDER BY time ASC, id ASC")
    fun getChatListByRoomId(roomId: String): LiveData<List<Conversation>>

    @Query("SELECT * FROM conversation_tab WHERE roomId = :roomId ORDER BY time ASC, id ASC")
    suspend fun getConversationsByRoomId(roomId: String): List<Conversation>

    @Query("SELECT * FROM conversation_tab WHERE messageId = :messageId LIMIT 1")
    suspend fun getByMessageId(messageId: String): Conversation?

    @Query("SELECT * FROM conversation_tab WHERE localId = :localId LIMIT 1")
    suspend fun getByLocalId(localId: String): Conversation?

    /** The server took the message sent as [localId]: it now has [messageId] and [status]. */
    @Query(
        "UPDATE conversation_tab SET status = :status, messageId = CASE WHEN :messageId = '' THEN messageId ELSE :messageId END, " +
            "roomId = CASE WHEN :roomId = '' THEN roomId ELSE :roomId END, " +
            "width = CASE WHEN :width = 0 THEN width ELSE :width END, height = CASE WHEN :height = 0 THEN height ELSE :height END " +
            "WHERE localId = :localId"
    )
    suspend fun updateStatusByLocalId(localId: String, status: Int, messageId: String, roomId: String, width: Int, height: Int)

    /** Every message of mine in [roomId] up to [status] (e.g. READ once the partner read them). */
    @Query("UPDATE conversation_tab SET status = :status WHERE roomId = :roomId AND fromUid = :fromUid AND status = :fromStatus")
    suspend fun updateStatusInRoom(roomId: String, fromUid: String, fromStatus: Int, status: Int)

    /** A picture the check rejected: its address is dropped. */
    @Query("UPDATE conversation_tab SET url = '', detectedStatus = 1 WHERE messageId = :messageId")
    suspend fun updateReportedImage(messageId: String)

    @Query("UPDATE conversation_tab SET url = :url WHERE historyId = :historyId OR messageId = :historyId")
    suspend fun updateFailedImageUrl(historyId: String, url: String)

    @Query("UPDATE conversation_tab SET companyInfo = :companyInfo WHERE messageId = :messageId")
    suspend fun updateCompanyInfo(messageId: String, companyInfo: String)

    @Query("UPDATE conversation_tab SET content = :content, message = :content, duration = :duration, x_info = :xInfo WHERE messageId = :messageId")
    suspend fun updateVideoChatMessageContentByMessageId(messageId: String, content: String, xInfo: String, duration: Int)

    @Query("UPDATE conversation_tab SET content = :content, message = :content WHERE messageId = :messageId")
    suspend fun updateMessageContent(messageId: String, content: String)

    @Query("DELETE FROM conversation_tab WHERE localId = :localId AND roomId = :roomId")
    suspend fun deleteByLocalId(localId: String, roomId: String)

    @Query("DELETE FROM conversation_tab WHERE roomId = :roomId")
    suspend fun deleteByRoomId(roomId: String)
}

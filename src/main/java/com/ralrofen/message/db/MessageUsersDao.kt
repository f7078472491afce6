/*
 * Reads and writes the user_tab rows, whose primary key is userId. Whole-row inserts replace any
 * row with the same userId. The single-column UPDATE queries change one or two columns and leave
 * the rest as stored. The two LiveData queries are re-run by Room whenever user_tab changes, so a
 * list on screen follows every write, while the suspend queries read once. pullToRefresh is the
 * only method with several steps, and it runs them as one transaction.
 */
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
 * The Messages list kept on the device (table user_tab). Lists come pinned first (newest pin on
 * top), then by the last message, newest first.
 */
@Dao
interface MessageUsersDao {

    /**
     * The row with the same userId is deleted and this one is written in full, so every column
     * takes the entity's value. Anything stored before that the entity does not carry, such as a
     * draft or a pin time, is lost unless the caller put it in.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: MessageUsers)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertList(entities: List<@JvmWildcard MessageUsers>)

    /**
     * Matches on the userId primary key only; the entity's other fields are not compared, and a
     * userId that is not stored deletes nothing.
     */
    @Delete
    suspend fun delete(entity: MessageUsers)

    /**
     * Both update methods overwrite every column of the row with the same userId. If no such row
     * exists, nothing is written and nothing is inserted.
     */
    @Update
    suspend fun update(entity: MessageUsers)

    @Update
    suspend fun upDateLastMessage(entity: MessageUsers)

    /** A refresh from the server replaces the whole list in one go. */
    @Transaction
    suspend fun pullToRefresh(entities: List<MessageUsers>) {
        // Inside the transaction, readers never see the emptied table; LiveData observers are
        // notified after both steps finish. With an empty list, the table simply ends up empty.
        deleteAll()
        insertList(entities)
    }

    @Query("DELETE FROM user_tab")
    suspend fun deleteAll()

    @Query("Update user_tab set canAccessMyPrivate = :canAccessMyPrivate WHERE userId = :userId")
    suspend fun upDateLastCanAccessMyPrivate(userId: String, canAccessMyPrivate: Int)

    /**
     * The row then drops out of getAllUnReadUsers, whose filter is newMessageCnt > 0.
     */
    @Query("Update user_tab set newMessageCnt = 0 WHERE userId = :userId")
    suspend fun cleanUpUnReadCount(userId: String)

    /**
     * A positive value pins the row and places it among the pins by this time. A value of 0 or
     * below ranks it with the unpinned rows.
     */
    @Query("Update user_tab set topTime = :msgTopTime WHERE userId = :userId")
    suspend fun updateTopTime(userId: String, msgTopTime: Long)

    @Query("Update user_tab set backgroundUrl = :backgroundUrl, backgroundAttachId = :backgroundAttachId WHERE userId = :userId")
    suspend fun updateChatThemeData(userId: String, backgroundUrl: String, backgroundAttachId: String)

    /**
     * lastMessageCreated is written as well, so saving a draft can move the conversation within
     * the newest-first order.
     */
    @Query("Update user_tab set draft = :draftStr,draftCreated = :draftCreated,lastMessageCreated = :lastMessageCreated WHERE userId = :userId")
    suspend fun updateDraft(userId: String, draftCreated: Long, lastMessageCreated: Long, draftStr: String)

    @Query("Update user_tab set status = :status WHERE userId = :userId")
    suspend fun updateUserStatus(userId: String, status: Int)

    /**
     * Matches on messageType, not userId, so every conversation of that type gets the value.
     */
    @Query("Update user_tab set teamChannelIsOpen = :isOpen WHERE messageType = :messageType")
    suspend fun updateTeamChannelIsOpen(messageType: String, isOpen: String)

    @Query("Update user_tab set liked = :liked ,likedMe=:likedMe ,matched_expired = :matchedExpired WHERE userId = :userId")
    suspend fun updateUserListMatchStatus(userId: String, liked: Int, likedMe: Int, matchedExpired: Int)

    @Query("Update user_tab set sent_message_status = :sentMessageStatus WHERE userId = :userId")
    suspend fun updateSentMessageStatus(userId: String, sentMessageStatus: Int)

    /**
     * This query and the next match on roomId rather than the userId key, so each row carrying
     * that room id changes.
     */
    @Query("UPDATE user_tab SET  reaction_type =:reactionType WHERE  roomId = :roomId ")
    suspend fun updateConversationReactionByRoomId(roomId: String, reactionType: Int)

    @Query("UPDATE user_tab SET  canWink =:canWink WHERE  roomId = :roomId")
    suspend fun updateConversationCanWinkByRoomId(roomId: String, canWink: Int)

    /**
     * The CASE turns every topTime that is not above 0 into 0, so unpinned rows tie and fall back
     * to lastMessageCreated. Example: A (topTime 200), B (topTime 100), C (topTime 0, last 600)
     * and D (topTime 0, last 500) come out as A, B, C, D.
     */
    @Query("SELECT * FROM user_tab ORDER BY CASE WHEN topTime>0 THEN topTime ELSE 0 END DESC,lastMessageCreated DESC")
    fun getAllUsers(): LiveData<List<MessageUsers>>

    @Query("SELECT * FROM user_tab WHERE newMessageCnt > 0 ORDER BY CASE WHEN topTime>0 THEN topTime ELSE 0 END DESC,lastMessageCreated DESC")
    fun getAllUnReadUsers(): LiveData<List<MessageUsers>>

    @Query("SELECT * FROM user_tab ORDER BY CASE WHEN topTime>0 THEN topTime ELSE 0 END DESC,lastMessageCreated DESC")
    suspend fun getAllChatUsers(): List<MessageUsers>

    /**
     * This is neither suspend nor LiveData, so the query runs on the calling thread. The database
     * builder does not allow main-thread queries, so Room rejects a call from the main thread. Ids
     * with no stored row are simply absent from the result.
     */
    @Query("SELECT * FROM user_tab WHERE userId IN (:userIds) ORDER BY CASE WHEN topTime>0 THEN topTime ELSE 0 END DESC,lastMessageCreated DESC")
    fun getUsersByIds(userIds: Array<String>): List<MessageUsers>

    /**
     * Returns the whole row, not just the draft, or null when the userId is not stored.
     */
    @Query("SELECT * FROM user_tab WHERE  userId = :userId LIMIT 1")
    suspend fun getDraftByUserId(userId: String): MessageUsers?
}

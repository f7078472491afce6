package com.ralrofen.message.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.ralrofen.common.manager.UserManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The chat database on the device. Each signed-in account has its own file
 * ("message_<userId>.db"), so one account never sees another's conversations.
 */
@Database(entities = [MessageUsers::class, Conversation::class], version = 2, exportSchema = false)
abstract class MessageDatabase : RoomDatabase() {

    abstract fun messageUsersDao(): MessageUsersDao

    abstract fun conversationDao(): ConversationDao

    companion object {
        private var instance: MessageDatabase? = null
        private var instanceUserId: String? = null

        @Synchronized
        fun getInstance(context: Context): MessageDatabase {
            val userId = UserManager.getInstance().user?.userId ?: ""
            val current = instance
            if (current != null && instanceUserId == userId) return current
            // Closed on the database thread, after the writes and the clearing asked for before.
            current?.let { CoroutineScope(MessageUtil.dbDispatcher).launch { it.close() } }
            return Room.databaseBuilder(context.applicationContext, MessageDatabase::class.java, "message_$userId.db")
                .fallbackToDestructiveMigration()
                .build()
                .also {
                    instance = it
                    instanceUserId = userId
                }
        }
    }
}

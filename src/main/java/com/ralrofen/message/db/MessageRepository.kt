package com.ralrofen.message.db

import com.ralrofen.libs.BaseApplication
import kotlinx.coroutines.withContext

/**
 * The chat data kept on the device for the signed-in account, as a whole.
 */
class MessageRepository private constructor() {

    /**
     * Empties the account's message database (conversations and their messages), on the database
     * thread so it lands after the writes already asked for; [database]: the one of the account
     * signed in when the clearing was asked for.
     */
    suspend fun deleteMessageAllDb(database: MessageDatabase = MessageDatabase.getInstance(BaseApplication.gContext)) {
        withContext(MessageUtil.dbDispatcher) {
            database.clearAllTables()
        }
    }

    companion object {
        private val sInstance: MessageRepository by lazy { MessageRepository() }

        fun getInstance(): MessageRepository = sInstance
    }
}

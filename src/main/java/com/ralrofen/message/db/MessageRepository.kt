package com.ralrofen.message.db

import com.ralrofen.libs.BaseApplication
import kotlinx.coroutines.withContext

/**
 * The chat data kept on the device for the signed-in account, as a whole.
 */
class MessageRepository private constructor() {

    /**
     * Empties the account's message database (conversations and their messages), on the database
     * thread so it lands after the writes already asked for.
     */
    suspend fun deleteMessageAllDb() {
        withContext(MessageUtil.dbDispatcher) {
            MessageDatabase.getInstance(BaseApplication.gContext).clearAllTables()
        }
    }

    companion object {
        private val sInstance: MessageRepository by lazy { MessageRepository() }

        fun getInstance(): MessageRepository = sInstance
    }
}

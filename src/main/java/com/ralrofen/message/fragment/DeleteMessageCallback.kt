package com.ralrofen.message.fragment

import com.ralrofen.message.db.Conversation

/**
 * Runs once a message was removed from the chat so it can be sent again: the removed row
 * ([removed]) leaves the rows the chat shows at once, before the stored list catches up.
 */
class DeleteMessageCallback(
    private val removed: Conversation,
    private val fragment: ChatFragment
) : () -> Unit {
    override fun invoke() {
        fragment.removeShownMessage(removed.localId)
    }
}

package com.ralrofen.message.adapter.diffUtil

import androidx.recyclerview.widget.DiffUtil
import com.ralrofen.message.entity.ChatMessageViewEntity

/**
 * Rows of a chat are the same message when their ids are: the id this device gave a message it
 * sent (else the server's) for a stored row, the history id for a history row.
 */
class DiffConversationCallback : DiffUtil.ItemCallback<ChatMessageViewEntity>() {
    private fun key(item: ChatMessageViewEntity): String =
        item.webSocketData?.let { it.localId.ifEmpty { it.messageId } } ?: item.historyId.ifEmpty { item.localId }

    override fun areItemsTheSame(oldItem: ChatMessageViewEntity, newItem: ChatMessageViewEntity): Boolean =
        key(oldItem) == key(newItem)

    override fun areContentsTheSame(oldItem: ChatMessageViewEntity, newItem: ChatMessageViewEntity): Boolean =
        oldItem == newItem
}

package com.ralrofen.message.adapter

import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.message.adapter.provider.image.ReportHistoryImageReceiverItemProvider
import com.ralrofen.message.adapter.provider.text.ConversationTextItemProvider
import com.ralrofen.message.adapter.provider.text_reply.ReportHistoryReceiveReplyTextItemProvider
import com.ralrofen.message.adapter.provider.text_reply.ReportHistorySendReplyTextItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity

/**
 * The messages of a one-to-one chat to pick from for a report (a tap picks a row, its check box
 * shows it). View types as in [ConversationProviderMultiAdapter]; kinds with no row of their own
 * show as text.
 */
class ReportHistoryProviderMultiAdapter(
    @Suppress("UNUSED_PARAMETER") lifecycleOwner: LifecycleOwner? = null,
) : BaseProviderMultiAdapter<ChatMessageViewEntity>() {

    init {
        addItemProvider(ConversationTextItemProvider(received = false, selectable = true))
        addItemProvider(ConversationTextItemProvider(received = true, selectable = true))
        addItemProvider(ReportHistoryImageReceiverItemProvider())
        addItemProvider(ReportHistorySendReplyTextItemProvider())
        addItemProvider(ReportHistoryReceiveReplyTextItemProvider())
    }

    override fun getItemType(data: List<ChatMessageViewEntity>, position: Int): Int =
        ConversationProviderMultiAdapter.rowType(data[position]) { getItemProvider(it) != null }
}

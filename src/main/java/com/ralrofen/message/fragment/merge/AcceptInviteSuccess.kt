/*
 * Runs after an invite is accepted. It marks the message's company info as joined (joinStatus 1)
 * and redraws only that message's row.
 */
package com.ralrofen.message.fragment.merge

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.message.adapter.ConversationProviderMultiAdapter
import com.ralrofen.message.entity.ChatMessageViewEntity

class AcceptInviteSuccess(
    private val item: ChatMessageViewEntity, private val adapter: ConversationProviderMultiAdapter, private val position: Int
) : (BooleanEntity) -> Unit {
    override fun invoke(it: BooleanEntity) {
        // When companyInfo is null nothing is set, but the row at position is still redrawn.
        item.companyInfo?.joinStatus = 1
        adapter.notifyItemChanged(position)
    }
}

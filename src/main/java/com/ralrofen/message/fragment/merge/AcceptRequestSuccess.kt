/*
 * Runs after a join request is accepted. It sets the message's company joinStatus to 1 and
 * refreshes just the adapter row at position.
 */
package com.ralrofen.message.fragment.merge

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.message.adapter.ConversationProviderMultiAdapter
import com.ralrofen.message.entity.ChatMessageViewEntity

class AcceptRequestSuccess(
    private val item: ChatMessageViewEntity, private val adapter: ConversationProviderMultiAdapter, private val position: Int
) : (BooleanEntity) -> Unit {
    override fun invoke(it: BooleanEntity) {
        // A null companyInfo leaves the status untouched, but the row refresh below still happens.
        item.companyInfo?.joinStatus = 1
        adapter.notifyItemChanged(position)
    }
}

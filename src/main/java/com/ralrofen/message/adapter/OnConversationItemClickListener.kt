package com.ralrofen.message.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.message.msgenum.ConversationClickEnum

/** Taps on a row of the Messages list: the row ([type] CONVERSATION_ITEM) or one of its swipe actions. */
interface OnConversationItemClickListener {
    fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View, position: Int, type: ConversationClickEnum)
}

package com.ralrofen.message.adapter.provider

import android.text.format.DateUtils
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.viewmodel.ViewModelWithFlag

/**
 * A row of a chat-room list that messages are picked from (the report lists): the sender's name
 * (or the anonymous name), the time, and whether the row is picked.
 */
abstract class ChatRoomBaseItemProvider : BaseItemProvider<ViewModelWithFlag>() {

    override fun convert(helper: BaseViewHolder, item: ViewModelWithFlag) {
        val entity = item.item
        helper.getViewOrNull<TextView>(R.id.tvName)?.text = entity.anonymousName.ifEmpty { null }
            ?: entity.sender.profile.username.ifEmpty { string(R.string.label_anonymous) }
        helper.getViewOrNull<TextView>(R.id.tvChatTime)?.text =
            if (entity.created > 0) DateUtils.getRelativeTimeSpanString(entity.created * 1000L) else ""
        helper.getViewOrNull<ImageView>(R.id.cb_check)?.isSelected = entity.hasSelected
    }
}

package com.ralrofen.message.adapter

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.message.adapter.provider.chatroom.text.ReportChatroomTextItemProvider
import com.ralrofen.message.adapter.provider.chatroom.unknow.ReportChatroomUnKnowReceiverItemProvider
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag

/**
 * The messages of a chat room to pick from for a report (a tap picks a row). Text and pictures
 * (replies and unsent messages included) have one row; another kind sent by someone else shows as
 * a message this version cannot show.
 */
class ReportChatRoomProviderMultiAdapter : BaseProviderMultiAdapter<ViewModelWithFlag>() {

    init {
        addItemProvider(ReportChatroomTextItemProvider())
        addItemProvider(ReportChatroomUnKnowReceiverItemProvider())
    }

    override fun getItemType(data: List<ViewModelWithFlag>, position: Int): Int {
        val row = data[position]
        val shown = row.item.msgTypeId in listOf(
            MessageTypeIdEnum.TEXT.value, MessageTypeIdEnum.IMAGE.value,
            MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value, MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value
        )
        return if (shown || row.flag < MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value) MessageTypeIdEnum.TEXT.value
        else MessageTypeIdEnum.MESSAGE_TYPE_UN_KNOW.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    }
}

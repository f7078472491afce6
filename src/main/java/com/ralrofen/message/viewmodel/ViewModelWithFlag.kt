package com.ralrofen.message.viewmodel

import com.ralrofen.message.entity.ChatMessageViewEntity

/**
 * A chat-room list row: the message and a flag telling how the row shows it (the adapter's item
 * type, see [com.ralrofen.message.msgenum.MessageTypeIdEnum]: the message type, plus
 * MESSAGE_TYPE_FOR_RECEIVE when someone else sent it).
 */
class ViewModelWithFlag(
    val item: ChatMessageViewEntity,
    var flag: Int = 0,
)

package com.ralrofen.message.msgenum

/**
 * Posted when a message arrives in a chat room; roomGroupType is a [MessageRoomType] value.
 */
class ReceiveChatRoomMsgEvent(val roomGroupType: String)

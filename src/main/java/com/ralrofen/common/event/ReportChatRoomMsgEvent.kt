package com.ralrofen.common.event

/** Posted with the historyIds of the chat-room messages picked for a report. */
data class ReportChatRoomMsgEvent(var itemSelectList: List<String> = listOf())

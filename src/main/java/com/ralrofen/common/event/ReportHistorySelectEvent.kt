package com.ralrofen.common.event

/** Posted with the historyIds of the chat messages picked for a report of the chat partner. */
data class ReportHistorySelectEvent(var itemSelectList: List<String> = listOf())

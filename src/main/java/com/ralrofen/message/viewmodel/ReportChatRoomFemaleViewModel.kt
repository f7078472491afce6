package com.ralrofen.message.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The chat-room messages picked for a report (their historyIds), shared by the report screen and its list. */
class ReportChatRoomFemaleViewModel : ViewModel() {
    val selectItemHistoryList = MutableLiveData<MutableList<String>>(mutableListOf())
}

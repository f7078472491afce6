package com.ralrofen.message.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralrofen.message.entity.ChatUsersListEntity

/** The chat partner whose messages are picked for a report, and the picked historyIds. */
class ReportHistoryListViewModel : ViewModel() {
    val chatUsersListItem = MutableLiveData<ChatUsersListEntity>()
    val selectItemHistoryList = MutableLiveData<MutableList<String>>(mutableListOf())
}

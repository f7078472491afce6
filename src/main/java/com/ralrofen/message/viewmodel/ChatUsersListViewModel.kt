package com.ralrofen.message.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralrofen.message.entity.ChatUsersListEntity

/**
 * The conversation a chat screen shows, shared by the chat activity and its fragment.
 */
class ChatUsersListViewModel : ViewModel() {
    val chatUsersListItem = MutableLiveData<ChatUsersListEntity>()
}

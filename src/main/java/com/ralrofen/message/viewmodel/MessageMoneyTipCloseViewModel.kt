package com.ralrofen.message.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Shared by the conversation pages of the Messages tab: once the user closes the tip under the
 * list, every page keeps it hidden.
 */
class MessageMoneyTipCloseViewModel : ViewModel() {
    val hideFooterTip = MutableLiveData(false)
}

package com.ralrofen.sign.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Shared by ForgotPasswordActivity and its two pages: [nextPageEvent] moves from the email form
 * to the "email sent" page, [finishPageEvent] closes the flow; [currentEmail] is the address the
 * reset was sent to.
 */
class ForgotPasswordViewModel : ViewModel() {
    val nextPageEvent = MutableLiveData<Boolean>()
    val finishPageEvent = MutableLiveData<Boolean>()
    var currentEmail: String? = null
}

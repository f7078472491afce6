package com.ralrofen.sign.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Shared by LoginWithPhoneActivity and its two pages: [verifyStep] 1 = enter the phone number,
 * 2 = enter the code sent to it; the number and the key of the code sent are handed from the
 * first page to the second.
 */
class LoginWithPhoneViewModel : ViewModel() {
    val verifyStep = MutableLiveData<Int>()
    val countryCode = MutableLiveData<String>()
    val phoneNumber = MutableLiveData<String>()
    val verifyKey = MutableLiveData<String>()
}

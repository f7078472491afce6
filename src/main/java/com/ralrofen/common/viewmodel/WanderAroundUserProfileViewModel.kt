package com.ralrofen.common.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Taps a guest makes on a profile, counted for the screen that hosts it. */
class WanderAroundUserProfileViewModel : ViewModel() {
    val clickAction = MutableLiveData<Int>()
}

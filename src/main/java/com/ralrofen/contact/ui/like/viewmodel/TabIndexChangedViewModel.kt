package com.ralrofen.contact.ui.like.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Shared by a likes container and its pages: set each time another tab is selected. */
class TabIndexChangedViewModel : ViewModel() {
    val indexChanged = MutableLiveData<Boolean>()
}

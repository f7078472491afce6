package com.ralrofen.user.infoStuff

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralrofen.user.infoStuff.helper.ProfileViewUpdateHelper

/** Shared by the edit-profile page and its option dialogs: the helper that shows new answers in the page. */
class StuffDataViewModel : ViewModel() {
    val uiHelperLiveData = MutableLiveData<ProfileViewUpdateHelper?>()
}

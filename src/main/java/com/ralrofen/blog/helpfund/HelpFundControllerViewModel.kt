/*
 * Holds the go-top visibility flag the activity observes and the scroll-to-top signal it sets.
 */
package com.ralrofen.blog.helpfund

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class HelpFundControllerViewModel : ViewModel() {
    val onGoTopButtonDisplay = MutableLiveData<Boolean>()
    val onScrollPageTop = MutableLiveData<String>()
}

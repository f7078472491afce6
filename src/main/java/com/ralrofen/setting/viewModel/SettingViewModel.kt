package com.ralrofen.setting.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Shared by the settings screen and its pages: the toolbar title and "done" button the shown page
 * asks for, and the page route to show next ([currentPage]; empty closes the screen).
 */
class SettingViewModel : ViewModel() {
    @get:JvmName("titleData")
    val title = MutableLiveData<String>()

    @get:JvmName("doneTextData")
    val doneText = MutableLiveData<String>()

    @get:JvmName("doneEnabledData")
    val doneEnabled = MutableLiveData<Boolean>()

    @get:JvmName("currentPageData")
    val currentPage = MutableLiveData<String>()

    private val formRegistry = MutableLiveData<Boolean>()

    fun getTitle(): MutableLiveData<String> = title

    fun getDoneText(): MutableLiveData<String> = doneText

    fun getDoneEnabled(): MutableLiveData<Boolean> = doneEnabled

    fun getCurrentPage(): MutableLiveData<String> = currentPage

    fun isFormRegistry(): MutableLiveData<Boolean> = formRegistry
}

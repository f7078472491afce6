package com.ralrofen.discover.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralrofen.common.data.entity.FilterEntity

/** Shared by the search filter screen and its two pages (basic, advanced). */
class DiscoverSearchModel : ViewModel() {
    /** The filter as saved when the screen opened. */
    val oldSearchFilterEntity = MutableLiveData<FilterEntity>()
    /** The filter being edited; each page posts it after a change. */
    val newSearchFilterEntity = MutableLiveData<FilterEntity>()
    /** The seeking gender just chosen on the basic page. */
    val seekChange = MutableLiveData<Long>()
    /** True after an upgrade, false when the membership expired. */
    val profileStatusChange = MutableLiveData<Boolean>()
    /** The current location picked on the map (JSON of the place). */
    val address = MutableLiveData<String?>()
}

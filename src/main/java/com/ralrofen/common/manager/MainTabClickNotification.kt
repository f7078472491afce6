package com.ralrofen.common.manager

import androidx.lifecycle.MutableLiveData

/**
 * The route path of the main tab the user last switched to (tabs use it to know they are shown).
 */
class MainTabClickNotification private constructor() {

    companion object {
        val instance: MainTabClickNotification by lazy { MainTabClickNotification() }

        @JvmName("instanceOf")
        fun getInstance(): MainTabClickNotification = instance
    }

    val mainPage = MutableLiveData<String>()
}

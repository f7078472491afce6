package com.ralrofen.common.manager

import androidx.lifecycle.MutableLiveData
import com.ralrofen.common.data.entity.AppStatusEntity

/**
 * The app's store status from the server (payment disabled, app taken down).
 */
class AppStatusManager private constructor() {

    companion object {
        val instance: AppStatusManager by lazy { AppStatusManager() }

        @JvmName("instanceOf")
        fun getInstance(): AppStatusManager = instance
    }

    /**
     * null until the status has been fetched.
     */
    val appStatusLiveData = MutableLiveData<AppStatusEntity?>(null)
}

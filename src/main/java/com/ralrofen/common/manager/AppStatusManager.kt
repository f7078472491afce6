package com.ralrofen.common.manager

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ralrofen.common.data.entity.AppStatusEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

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

    /** Fetches the status, keeps it and hands it to [callback]. */
    fun requestAppStatus(owner: LifecycleOwner? = null, callback: (AppStatusEntity) -> Unit = {}) {
        ApiService.api.getAppStatus().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<AppStatusEntity>(owner, success = {
                appStatusLiveData.value = it
                callback(it)
            }))
    }
}

/*
 * A lazily created singleton whose live data receives the member count each time
 * requestAppMemberInfo succeeds. Observers see the latest count; only the success callback touches
 * the data, so the last value stays after a failed request.
 */
package com.ralrofen.common.manager

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ralrofen.common.data.entity.AppMemberEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

/** The app's member count, shown on sign-up and start-up screens. */
class AppMemberManager private constructor() {

    companion object {
        val instance: AppMemberManager by lazy { AppMemberManager() }

        @JvmName("instanceOf")
        fun getInstance(): AppMemberManager = instance
    }

    private val appMemberLiveData = MutableLiveData<AppMemberEntity>()

    /**
     * Hands out the mutable live data itself, so callers can set the count as well as observe it.
     */
    fun getAppMemberLiveData(): MutableLiveData<AppMemberEntity> = appMemberLiveData

    fun requestAppMemberInfo(owner: LifecycleOwner? = null) {
        // success sets value rather than posting it, so it must run on the main thread.
        ApiService.api.getAppMemberInfo().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<AppMemberEntity>(owner, success = { appMemberLiveData.value = it }))
    }
}

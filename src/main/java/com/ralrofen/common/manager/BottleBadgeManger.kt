/*
 * A singleton whose three counters start at 0 and are overwritten from one server response in
 * requestBeachCount. Screens observe them for the badge.
 */
package com.ralrofen.common.manager

import androidx.lifecycle.MutableLiveData
import com.ralrofen.common.data.entity.BottleCountEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

/** Drift-bottle counters shown as the app center badge: bottles on the beach, picked, thrown. */
class BottleBadgeManger private constructor() {

    companion object {
        val instance: BottleBadgeManger by lazy { BottleBadgeManger() }

        @JvmName("instanceOf")
        fun getInstance(): BottleBadgeManger = instance
    }

    val beachCount = MutableLiveData(0)
    val pickCount = MutableLiveData(0)
    val throwCount = MutableLiveData(0)

    fun requestBeachCount() {
        // The counters are set one after another on success. An observer of beachCount is notified
        // before pickCount and throwCount change. When the request fails nothing is set, and the
        // counters keep their last values.
        ApiService.api.getBottleCount().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<BottleCountEntity>(success = {
                beachCount.value = it.beachCount
                pickCount.value = it.pickCount
                throwCount.value = it.throwCount
            }))
    }
}

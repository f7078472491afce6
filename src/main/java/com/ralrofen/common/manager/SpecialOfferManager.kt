/*
 * Keeps one app-wide copy of the user's special offer state and fetches it from the server on
 * request. Each successful answer is published through the LiveData for observers and also handed
 * to the caller's callback.
 */
package com.ralrofen.common.manager

import androidx.lifecycle.MutableLiveData
import com.ralrofen.common.data.entity.SpecialOfferEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

/** The user's special offer state (coins to unlock single likes/views). */
class SpecialOfferManager private constructor() {

    companion object {
        val instance: SpecialOfferManager by lazy { SpecialOfferManager() }

        @JvmName("instanceOf")
        fun getInstance(): SpecialOfferManager = instance
    }

    /**
     * Has no initial value, so observers get nothing until the first request succeeds.
     */
    val specialOffLiveData = MutableLiveData<SpecialOfferEntity>()

    /**
     * The callback is invoked only from the success handler, so a failed request updates nothing
     * and calls nothing back.
     */
    fun requestSpecialOff(callback: (SpecialOfferEntity) -> Unit = {}) {
        ApiService.api.getSpecialOffer().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<SpecialOfferEntity>(success = {
                specialOffLiveData.value = it
                callback(it)
            }))
    }
}

package com.ralrofen.common.manager

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ralrofen.common.data.entity.BoostEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils

/**
 * Holds the user's boost state for the screens that show it.
 */
class BoostManager private constructor() {

    companion object {
        val instance: BoostManager by lazy { BoostManager() }

        @JvmName("instanceOf")
        fun getInstance(): BoostManager = instance
    }

    var boostLiveData = MutableLiveData(BoostEntity())

    /**
     * A normal or a gift boost is running.
     */
    val isBoosting: Boolean
        get() = boostLiveData.value?.let {
            it.normalBoostsRemainTime > 0 || it.giftBoostsRemainTime > 0
        } ?: false

    /** Fetches the boost state into [boostLiveData], then runs [callback]. */
    fun requestBoostInfo(owner: LifecycleOwner? = null, callback: () -> Unit = {}) {
        ApiService.api.getBoostInfo().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<BoostEntity>(owner, success = {
                boostLiveData.value = it
                callback()
            }))
    }

    /**
     * Starts a boost and publishes the new state in [boostLiveData]; a refusal (no boost left ...)
     * is shown as a toast. [callback] runs when the request is over, either way.
     */
    fun startBoost(context: Context, owner: LifecycleOwner? = null, callback: () -> Unit = {}) {
        ApiService.api.startBoost().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<BoostEntity>(owner, success = {
                boostLiveData.value = it
            }, error = {
                ToastUtils.textToast(it.message)
            }, complete = callback))
    }

    /**
     * Forgets the boost state (sign-out, or a hide setting that stops the boost).
     */
    fun cancelAll() {
        boostLiveData.postValue(BoostEntity())
    }
}

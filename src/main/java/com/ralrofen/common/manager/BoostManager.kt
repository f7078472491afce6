package com.ralrofen.common.manager

import androidx.lifecycle.MutableLiveData
import com.ralrofen.common.data.entity.BoostEntity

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

    /**
     * Forgets the boost state (sign-out, or a hide setting that stops the boost).
     */
    fun cancelAll() {
        boostLiveData.postValue(BoostEntity())
    }
}

/*
 * A singleton holding the opener list. The list is empty until a request succeeds, and each
 * success replaces it whole, so readers must allow for an empty list.
 */
package com.ralrofen.common.manager

import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

/** Ice-breaking openers offered in new chats, loaded once at start-up. */
class IcebreakerDataManager private constructor() {

    companion object {
        val instance: IcebreakerDataManager by lazy { IcebreakerDataManager() }

        @JvmName("instanceOf")
        fun getInstance(): IcebreakerDataManager = instance
    }

    var iceBreakingWording: List<String> = emptyList()

    /**
     * Returns nothing. It starts the request, and the openers arrive later in iceBreakingWording.
     */
    fun getIceBreakingWording(owner: LifecycleOwner? = null) {
        ApiService.api.getIceBreakingWording().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<List<String>>(owner, success = { iceBreakingWording = it }))
    }
}

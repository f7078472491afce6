/*
 * Fetches the success stories and keeps them in memory as a plain list that any screen can read.
 * The list is not observable, so a reader only sees new stories if it reads after the request has
 * succeeded.
 */
package com.ralrofen.common.manager

import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

/** Success stories shown across the app, loaded once at start-up. */
class SuccessStoryManager private constructor() {

    companion object {
        val instance: SuccessStoryManager by lazy { SuccessStoryManager() }

        @JvmName("instanceOf")
        fun getInstance(): SuccessStoryManager = instance
    }

    /**
     * Starts empty and is replaced as a whole on each successful answer. A failed request keeps
     * the previous list.
     */
    var successStories: List<Map<String, Any?>> = emptyList()

    fun requestSuccessStory(owner: LifecycleOwner? = null) {
        ApiService.api.getSuccessStories().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<List<Map<String, Any?>>>(owner, success = { successStories = it }))
    }
}

/*
 * A singleton caching the wink options, three reason lists and the replace words. Each request
 * method fetches one of them and swaps it in only on success. Each cache stays empty until its
 * first successful fetch and keeps its last content when a later fetch fails.
 */
package com.ralrofen.common.manager

import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.data.config.WinkEntity
import com.ralrofen.common.data.entity.ReportItemEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

/** Option lists read from the server once and kept for the session. */
class ItemsCacheManager private constructor() {

    companion object {
        val instance: ItemsCacheManager by lazy { ItemsCacheManager() }

        @JvmName("instanceOf")
        fun getInstance(): ItemsCacheManager = instance
    }

    private val winkItems = mutableListOf<WinkEntity>()

    /**
     * Returns the internal list, not a copy. requestWink clears and refills it in place, so a list
     * a caller holds changes under them.
     */
    fun getWinkItems(): List<WinkEntity> = winkItems

    fun requestWink(owner: LifecycleOwner? = null) {
        // Clear-then-add keeps the same list object, the one getWinkItems handed out, rather than
        // assigning a new one.
        ApiService.api.getWinkItems()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(owner = owner, onSuccess = {
                winkItems.clear()
                winkItems.addAll(it)
            }))
    }

    /** Reasons for reporting a user. */
    var reportItems = mutableListOf<ReportItemEntity>()
    /** Reasons for reporting a photo. */
    var reportPhotoItems = mutableListOf<ReportItemEntity>()
    /** Reasons for blocking a user. */
    var blockReasons = mutableListOf<ReportItemEntity>()
    /** Words the chat replaces (word -> replacement). */
    var replaceWords: Map<String, String> = emptyMap()

    fun requestReportItems(owner: LifecycleOwner? = null) = requestReasons(owner, "user") { reportItems = it }

    fun requestReportPhotoItems(owner: LifecycleOwner? = null) = requestReasons(owner, "photo") { reportPhotoItems = it }

    fun requestBlockReasons(owner: LifecycleOwner? = null) = requestReasons(owner, "block") { blockReasons = it }

    fun requestReplaceWord(owner: LifecycleOwner? = null) {
        ApiService.api.getReplaceWords()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<Map<String, String>>(owner = owner, onSuccess = { replaceWords = it }))
    }

    /**
     * Shared by the three reason requests. type picks the server list ("user", "photo" or
     * "block"), and keep stores the result, copied into a new mutable list, in the matching field.
     */
    private fun requestReasons(owner: LifecycleOwner?, type: String, keep: (MutableList<ReportItemEntity>) -> Unit) {
        ApiService.api.getReasonItems(type)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<List<ReportItemEntity>>(owner = owner, onSuccess = { keep(it.toMutableList()) }))
    }
}

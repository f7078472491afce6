package com.ralrofen.libs.cache

import com.blankj.utilcode.util.CacheDoubleUtils
import java.io.Serializable

/**
 * Key-value cache kept in memory and on disk, so entries survive a restart. An entry can be
 * given a lifetime in seconds, after which it reads as absent.
 */
class CacheManager private constructor() {

    private val cache: CacheDoubleUtils by lazy { CacheDoubleUtils.getInstance() }

    /**
     * Stores [value] under [key]. [saveTime] is the lifetime in seconds; -1 keeps it until it is
     * removed.
     */
    fun put(key: String, value: Serializable, saveTime: Int = -1) {
        cache.put(key, value, saveTime)
    }

    /** The value stored under [key], or null when there is none or it has expired. */
    fun get(key: String): Any? = cache.getSerializable(key)

    fun remove(key: String) {
        cache.remove(key)
    }

    companion object {
        private val sInstance by lazy { CacheManager() }

        val instance: CacheManager
            @JvmName("instanceProperty")
            get() = sInstance

        @JvmStatic
        fun getInstance(): CacheManager = sInstance
    }
}

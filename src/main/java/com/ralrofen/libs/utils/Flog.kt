package com.ralrofen.libs.utils

import android.util.Log

/**
 * Logging shortcut. Messages go to logcat under [TAG] unless a tag is given.
 */
object Flog {

    private const val TAG = "Flog"

    @JvmStatic
    fun d(msg: String?) = d(TAG, msg)

    @JvmStatic
    fun d(tag: String, msg: String?) {
        Log.d(tag, msg ?: "null")
    }

    @JvmStatic
    fun e(msg: String?) = e(TAG, msg)

    @JvmStatic
    fun e(tag: String, msg: String?) {
        Log.e(tag, msg ?: "null")
    }
}

package com.ralrofen.message.net

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

/**
 * Sends still waiting for the chat server's answer while the network is weak, each with the
 * timer that gives up on it. [onCleared] drops them all (the chat connection is gone).
 */
class WeakNetworkProcessManager private constructor() {

    private val handler = Handler(Looper.getMainLooper())
    private val pending = ConcurrentHashMap<String, Runnable>()

    fun onCleared() {
        pending.values.forEach { handler.removeCallbacks(it) }
        pending.clear()
    }

    companion object {
        private val sInstance: WeakNetworkProcessManager by lazy { WeakNetworkProcessManager() }

        fun getInstance(): WeakNetworkProcessManager = sInstance
    }
}

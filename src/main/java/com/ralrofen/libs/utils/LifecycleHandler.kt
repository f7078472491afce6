package com.ralrofen.libs.utils

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * A [Handler] tied to a [LifecycleOwner]: when the owner is destroyed every pending callback and
 * message is dropped, so nothing runs against a dead screen.
 */
class LifecycleHandler(looper: Looper, private val lifecycleOwner: LifecycleOwner?) : Handler(looper), LifecycleEventObserver {

    constructor(lifecycleOwner: LifecycleOwner?) : this(Looper.getMainLooper(), lifecycleOwner)

    init {
        lifecycleOwner?.lifecycle?.addObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            removeCallbacksAndMessages(null)
            source.lifecycle.removeObserver(this)
        }
    }
}

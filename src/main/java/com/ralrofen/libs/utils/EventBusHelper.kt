package com.ralrofen.libs.utils

import org.greenrobot.eventbus.EventBus

/**
 * Thin wrapper over the default [EventBus]: registering twice or unregistering an object that
 * is not registered does nothing.
 */
object EventBusHelper {

    @JvmStatic
    fun register(subscriber: Any) {
        val bus = EventBus.getDefault()
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber)
        }
    }

    @JvmStatic
    fun unregister(subscriber: Any) {
        val bus = EventBus.getDefault()
        if (bus.isRegistered(subscriber)) {
            bus.unregister(subscriber)
        }
    }

    @JvmStatic
    fun post(event: Any) {
        EventBus.getDefault().post(event)
    }
}

package com.ralrofen.common.router.provider

import com.alibaba.android.arouter.launcher.ARouter

/**
 * Holder of the chat service. The implementation lives in the message module and is found through
 * ARouter by its interface, so common code does not depend on that module.
 */
class MessageProvider {

    /**
     * The IMessageProvider implementation registered with ARouter, or null when none is.
     */
    val service: IMessageProvider?
        get() = ARouter.getInstance().navigation(IMessageProvider::class.java)

    companion object {
        val instance: MessageProvider by lazy { MessageProvider() }

        @JvmName("instanceOf")
        fun getInstance(): MessageProvider = instance
    }
}

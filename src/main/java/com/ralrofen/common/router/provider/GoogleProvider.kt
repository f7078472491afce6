package com.ralrofen.common.router.provider

import com.alibaba.android.arouter.facade.template.IProvider
import com.alibaba.android.arouter.launcher.ARouter

/**
 * Holder of the Google sign-in service, found through ARouter by its interface; null when no
 * implementation is registered.
 */
class GoogleProvider {

    val service: IGoogleProvider?
        get() = ARouter.getInstance().navigation(IGoogleProvider::class.java)

    interface IGoogleProvider : IProvider {
        fun googleLogout()
    }

    companion object {
        val instance: GoogleProvider by lazy { GoogleProvider() }

        @JvmName("instanceOf")
        fun getInstance(): GoogleProvider = instance
    }
}

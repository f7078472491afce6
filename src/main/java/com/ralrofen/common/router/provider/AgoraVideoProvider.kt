package com.ralrofen.common.router.provider

import com.alibaba.android.arouter.facade.template.IProvider
import com.alibaba.android.arouter.launcher.ARouter

/**
 * Holder of the Agora video-call service, found through ARouter by its interface; null when no
 * implementation is registered.
 */
class AgoraVideoProvider {

    val service: IAgoraVideoProvider?
        get() = ARouter.getInstance().navigation(IAgoraVideoProvider::class.java)

    interface IAgoraVideoProvider : IProvider {
        fun initTRTC(userId: String, sdkAppId: String, succCall: () -> Unit)
        fun destroy(needVideoChat: Boolean)
    }

    companion object {
        val instance: AgoraVideoProvider by lazy { AgoraVideoProvider() }

        @JvmName("instanceOf")
        fun getInstance(): AgoraVideoProvider = instance
    }
}

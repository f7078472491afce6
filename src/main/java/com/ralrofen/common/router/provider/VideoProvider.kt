package com.ralrofen.common.router.provider

import com.alibaba.android.arouter.facade.template.IProvider
import com.alibaba.android.arouter.launcher.ARouter

/**
 * Holder of the TRTC video-call service, found through ARouter by its interface; null when no
 * implementation is registered.
 */
class VideoProvider {

    val service: IVideoProvider?
        get() = ARouter.getInstance().navigation(IVideoProvider::class.java)

    interface IVideoProvider : IProvider {
        fun initTRTC(userId: String, sdkAppId: String, succCall: () -> Unit)
        fun destroy(needVideoChat: Boolean)
    }

    companion object {
        val instance: VideoProvider by lazy { VideoProvider() }

        @JvmName("instanceOf")
        fun getInstance(): VideoProvider = instance
    }
}

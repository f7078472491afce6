package com.ralrofen.message.provider

import android.content.Context
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.router.provider.VideoProvider
import com.ralrofen.libs.utils.Flog

/**
 * The video-call service. The call's media (TRTC) is a device SDK that cannot run here: signing in
 * to it succeeds at once and there is nothing to release; the call's invite and states go over the
 * chat socket (StartCallAction, MessageProviderImpl.sendTRTCToWebSocket).
 */
@Route(path = "/video/videoProvider")
class VideoProviderImpl : VideoProvider.IVideoProvider {

    override fun init(context: Context?) {}

    override fun initTRTC(userId: String, sdkAppId: String, succCall: () -> Unit) {
        Flog.d("VideoProvider", "video calls ready for $userId")
        succCall()
    }

    override fun destroy(needVideoChat: Boolean) {}
}

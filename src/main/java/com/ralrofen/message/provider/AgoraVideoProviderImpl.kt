/*
 * Registers the Agora video-call service at its router path. init and destroy do nothing, and the
 * class holds no state.
 */
package com.ralrofen.message.provider

import android.content.Context
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.router.provider.AgoraVideoProvider
import com.ralrofen.libs.utils.Flog

/** The Agora video-call service: as [VideoProviderImpl], the media SDK cannot run here. */
@Route(path = "/video/agoraVideoProvider")
class AgoraVideoProviderImpl : AgoraVideoProvider.IAgoraVideoProvider {

    override fun init(context: Context?) {}

    /**
     * Succeeds at once: it logs the user id, then calls succCall synchronously on the caller's
     * thread. sdkAppId is not used.
     */
    override fun initTRTC(userId: String, sdkAppId: String, succCall: () -> Unit) {
        Flog.d("AgoraVideoProvider", "video calls ready for $userId")
        succCall()
    }

    override fun destroy(needVideoChat: Boolean) {}
}

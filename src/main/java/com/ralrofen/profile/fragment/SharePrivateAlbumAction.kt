/*
 * Sends a share request for the viewed user's private album and routes the response to the share
 * result handler and the share error handler.
 */
package com.ralrofen.profile.fragment

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

/**
 * 分享私密相册动作
 */
class SharePrivateAlbumAction(private val fragment:ProfileFragment): () -> Unit {
    override fun invoke() {
        // Composed with RxUtil.ioMain() for threading and with the fragment's loading transformer,
        // and the subscriber is bound to the fragment.
        ApiService.api.actionPrivateAlbum(fragment.userEntity?.userId.toString(), "share")
            .compose(RxUtil.ioMain())
            .compose(fragment.withLoading())
            .subscribe(
                HttpResultSubscriber(
                    fragment,
                    SharePrivateAlbumResultHandler(fragment),
                    SharePrivateAlbumErrorHandler
                )
            )

        // Logged right after the request is subscribed, before any response arrives.
        AnalysisHelper.logEvent("User_profile_Share_Private_Successful")
    }
}

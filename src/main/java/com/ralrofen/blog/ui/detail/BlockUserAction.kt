/*
 * Sends a block request for one user, with the reason supplied when the action is invoked. The
 * request runs on an IO thread and delivers its result on the main thread, with the activity's
 * loading indicator shown around it. Success goes to BlockUserSuccessCallback and failure to
 * BlockUserErrorCallback.
 */
package com.ralrofen.blog.ui.detail

import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

class BlockUserAction(
    private val userId: String,
    private val activity: BlogDetailActivity,
) : (String) -> Unit {
    override fun invoke(reason: String) {
        ApiService.api.blockUser(
            userId,
            reason
        ).compose(RxUtil.ioMain())
            .compose(activity.withLoading())
            .subscribe(
                HttpResultSubscriber(
                    activity = activity,
                    successCallBack = BlockUserSuccessCallback(
                        userId = userId,
                        activity = activity
                    ),
                    failureCallback = BlockUserErrorCallback
                )
            )
    }
}

/*
 * Takes the reason picked for a block and sends a block request for the user fixed at
 * construction. The request passes through the activity's loading transformer, and its result goes
 * to BlockCommentSuccess or BlockCommentError.
 */
package com.ralrofen.module_center.morestory

import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

internal class BlockCommentCallback(
    private val userId: String,
    private val activity: DetailMoreInfoActivity
) : (String) -> Unit {

    override fun invoke(reason: String) {
        ApiService.api.blockUser(userId, reason)
            .compose(RxUtil.ioMain())
            .compose(activity.withLoading())
            .subscribe(HttpResultSubscriber(activity, BlockCommentSuccess(userId), BlockCommentError))
    }
}

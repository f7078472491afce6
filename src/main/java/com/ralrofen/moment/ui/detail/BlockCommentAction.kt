/*
 * Blocks one user when called with a string, which goes to blockUser next to the user id.
 */
package com.ralrofen.moment.ui.detail

import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

class BlockCommentAction(private val userId: String, private val activity: MomentDetailActivity): (String) -> Unit {
    override fun invoke(s: String) {
        // The request passes through the RxUtil.ioMain and activity.withLoading transformers. The
        // result then goes to BlockCommentResultHandler, and any ApiException goes to
        // BlockErrorToast.
        ApiService.getApi().blockUser(userId, s)
            .compose(RxUtil.ioMain())
            .compose(activity.withLoading())
            .subscribe(
                HttpResultSubscriber(
                    activity as LifecycleOwner,
                    handle = BlockCommentResultHandler(userId),
                    error = BlockErrorToast
                )
            )
    }
}

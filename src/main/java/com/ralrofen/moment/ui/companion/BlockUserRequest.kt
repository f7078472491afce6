/*
 * Sends the block-user call for one uid with a reason supplied by the caller. The call runs
 * through the IO-to-main thread transformer and then the activity's loading wrapper.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

internal class BlockUserRequest(
    private val uid: String,
    private val activity: CompanionCommentActivity,
) : (String) -> Unit {
    override fun invoke(reason: String) {
        // Success goes to BlockUserSuccess, built with the same uid, and failure goes to the
        // shared BlockUserError toast.
        ApiService.api.blockUser(uid, reason)
            .compose(RxUtil.ioMain())
            .compose(activity.withLoading())
            .subscribe(
                HttpResultSubscriber(
                    activity,
                    success = BlockUserSuccess(uid),
                    error = BlockUserError,
                ),
            )
    }
}

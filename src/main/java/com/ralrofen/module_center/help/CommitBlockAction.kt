/*
 * Sends the same block request as BlockUserAction, but for a comment: it blocks using the
 * comment's userId, shows the activity's loading indicator, and reports the result to
 * CommitBlockSuccess or CommitBlockError.
 */
package com.ralrofen.module_center.help

import com.ralrofen.common.data.entity.HelpCenterCommentsEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

class CommitBlockAction(
    private val item: HelpCenterCommentsEntity,
    private val activity: DetailHelpCenterActivity
) : (String) -> Unit {
    override fun invoke(requestId: String) {
        // requestId is passed as the second argument, after the comment's userId.
        ApiService.api.blockUser(item.userId, requestId).compose(RxUtil.ioMain())
            .compose(activity.withLoading())
            .subscribe(
                HttpResultSubscriber(
                    context = activity,
                    onSuccess = CommitBlockSuccess(item),
                    onError = CommitBlockError
                )
            )
    }
}

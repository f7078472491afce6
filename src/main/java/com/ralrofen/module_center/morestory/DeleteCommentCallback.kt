/*
 * Sends the delete request for one comment behind the activity's loading state. On success,
 * DeleteCommentSuccess removes the row at the position captured here; failures go to
 * DeleteCommentError.
 */
package com.ralrofen.module_center.morestory

import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

internal class DeleteCommentCallback(
    private val commentId: String,
    private val activity: DetailMoreInfoActivity,
    private val position: Int
) : () -> Unit {

    override fun invoke() {
        ApiService.api.deleteMoreInfoComments(commentId)
            .compose(RxUtil.ioMain())
            .compose(activity.withLoading())
            .subscribe(HttpResultSubscriber(activity, DeleteCommentSuccess(activity, position), DeleteCommentError))
    }
}

/*
 * Wraps deletion of one comment. invoke only forwards the comment to the activity's deleteComment.
 * delete() performs the server call by commentId and routes the outcome to DeleteCommentSuccess or
 * DeleteCommentError; invoke never calls it.
 */
package com.ralrofen.module_center.joke

import com.ralrofen.common.data.entity.TimeLineCommentEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

class DeleteCommentAction(private val activity: FriendlyJokesDetailsActivity,
                          private val item: TimeLineCommentEntity) : () -> Unit {
    override fun invoke() {
        activity.deleteComment(item)
    }

    /**
     * @desc 删除评论
     */
    fun delete() {
        // Unlike the block requests, this subscriber is built from named onSuccess and onError
        // arguments without the activity.
        ApiService.getApi().deleteTimelineComment(item.commentId)
            .compose(RxUtil.ioMain())
            .compose(activity.withLoading())
            .subscribe(
                HttpResultSubscriber(
                    onSuccess = DeleteCommentSuccess(activity, item),
                    onError = DeleteCommentError
                )
            )
    }
}

package com.ralrofen.module_center.joke

import com.ralrofen.common.data.entity.TimeLineCommentEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

/**
 * @desc 删除评论
 */
class DeleteCommentAction(
    private val item: TimeLineCommentEntity,
    private val activity: FriendlyJokesDetailsActivity
) : () -> Unit {
    override fun invoke() {
        // The delete runs through the activity's loading transformer, and success and failure go
        // to separate handlers.
        ApiService.getApi().deleteTimelineComment(item.commentId)
            .compose(RxUtil.ioMain())
            .compose(activity.withLoading())
            .subscribe(
                HttpResultSubscriber(
                    onSuccess = DeleteCommentSuccessAction(activity, item),
                    onError = DeleteCommentErrorHandler
                )
            )
    }
}

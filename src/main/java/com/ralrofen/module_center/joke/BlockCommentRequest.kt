/*
 * Sends a block request for the author of one comment, passing the author's userId and the string
 * it receives. The call is composed with RxUtil.ioMain and the activity's loading wrapper. Results
 * then go to BlockCommentSuccess or BlockCommentError.
 */
package com.ralrofen.module_center.joke

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.TimeLineCommentEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

class BlockCommentRequest(private val item: TimeLineCommentEntity,
                          private val activity: FriendlyJokesDetailsActivity) : (String) -> Unit {
    override fun invoke(s: String) {
        // The string argument is passed unchanged as the second blockUser parameter.
        ApiService.api.blockUser(item.userId, s)
                .compose(RxUtil.ioMain())
                .compose(activity.withLoading())
                .subscribe(HttpResultSubscriber(activity, BlockCommentSuccess(item, activity),
                        BlockCommentError))
    }
}

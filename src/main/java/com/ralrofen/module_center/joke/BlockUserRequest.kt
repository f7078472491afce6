/*
 * Sends a block request for the author of a timeline entry, passing the entry's userId and the
 * string it receives. The call is composed with RxUtil.ioMain and the activity's loading wrapper.
 * Results then go to BlockUserSuccess or BlockUserError.
 */
package com.ralrofen.module_center.joke

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

class BlockUserRequest(private val item: TimeLineEntity,
                       private val activity: FriendlyJokesDetailsActivity) : (String) -> Unit {
    override fun invoke(s: String) {
        // The string argument is passed unchanged as blockUser's second parameter.
        ApiService.api.blockUser(item.userId, s)
                .compose(RxUtil.ioMain())
                .compose(activity.withLoading())
                .subscribe(HttpResultSubscriber(activity, BlockUserSuccess(item, activity),
                        BlockUserError))
    }
}

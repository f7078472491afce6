/*
 * Takes the reason for blocking the author of a story entry and sends the block request behind the
 * activity's loading state. The result goes to BlockUserSuccess, and failures go to the
 * BlockUserError handler from the joke package.
 */
package com.ralrofen.module_center.morestory

import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.module_center.joke.BlockUserError

internal class BlockUserCallback(
    private val item: MoreInfoStoryEntity,
    private val activity: DetailMoreInfoActivity
) : (String) -> Unit {

    override fun invoke(reason: String) {
        // The user id is read from the item when the reason arrives, not when the callback is
        // built.
        ApiService.api.blockUser(item.userId, reason)
            .compose(RxUtil.ioMain())
            .compose(activity.withLoading())
            .subscribe(HttpResultSubscriber(activity, BlockUserSuccess(item), BlockUserError))
    }
}

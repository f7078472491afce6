/*
 * Sends a block request for a help-center item when invoked with a user id, shows the activity's
 * loading indicator meanwhile, and hands the result to BlockUserSuccess or BlockUserError.
 */
package com.ralrofen.module_center.help

import com.ralrofen.common.data.entity.ItemHelpCenterEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.module_center.joke.BlockUserError

class BlockUserAction(
    private val item: ItemHelpCenterEntity,
    private val activity: DetailHelpCenterActivity
) : (String) -> Unit {
    override fun invoke(userId: String) {
        // Argument order matters: the item's userId is passed first and the invoked id second.
        ApiService.api.blockUser(item.userId, userId).compose(RxUtil.ioMain())
            .compose(activity.withLoading())
            .subscribe(
                HttpResultSubscriber(
                    context = activity,
                    onSuccess = BlockUserSuccess(item),
                    onError = BlockUserError
                )
            )
    }
}

/*
 * Blocks a user on the server with the reason passed to invoke, running the call through the
 * IO-to-main scheduler with the fragment's loading indicator. DoBlockResultHandler handles success
 * for the same user id; errors are ignored.
 */
package com.ralrofen.message.fragment

import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

internal class DoBlockAction(
    private val userId: String,
    private val fragment: ChatRoomCommonFragment,
) : (String) -> Unit {
    override fun invoke(reason: String) {
        ApiService.api
            .blockUser(userId, reason)
            .compose(RxUtil.ioMain())
            .compose(fragment.withLoading())
            .subscribe(
                HttpResultSubscriber(
                    fragment,
                    DoBlockResultHandler(
                        userId
                    ),
                    DoBlockErrorHandler
                )
            )
    }
}

/*
 * Sends a like for profId with the fragment's loading indicator applied. The result is reported
 * through HttpResultSubscriber using the success, error and finished handlers.
 */
package com.ralrofen.contact.ui.like

import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

class ToLikeAction(
    private val profId: String,
    private val fragment: ContactLikeMeFragment,
    private val onSuccess: () -> Unit
) : () -> Unit {

    override fun invoke() {
        ApiService.api.likeUser(profId)
            .compose(RxUtil.ioMain())
            .compose(fragment.withLoading())
            .subscribe(
                HttpResultSubscriber(
                    fragment,
                    ToLikeSuccess(onSuccess = onSuccess),
                    ToLikeError,
                    ToLikeFinished
                )
            )
    }
}

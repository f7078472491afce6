/*
 * Sends a block-user request for the blog's author with the given content, composed through
 * RxUtil.ioMain and the fragment's withLoading transformer. The response goes to
 * BlockUserResultAction for that blog, and errors go to BlockUserErrorHandler.
 */
package com.ralrofen.blog.ui.blog

import com.ralrofen.common.data.entity.BlogEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

internal class BlockUserRequestAction(
    private val item: BlogEntity,
    private val fragment: BlogFragment
) : (String) -> Unit {
    override fun invoke(content: String) {
        ApiService.api.blockUser(item.userId, content)
            .compose(RxUtil.ioMain())
            .compose(fragment.withLoading())
            .subscribe(
                HttpResultSubscriber(
                    fragment,
                    BlockUserResultAction(item),
                    BlockUserErrorHandler
                )
            )
    }
}

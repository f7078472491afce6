package com.ralrofen.blog.ui.blog

import com.ralrofen.common.net.exception.ApiException

/**
 * Passing this handler means a follow ApiException triggers nothing here.
 */
internal object FollowErrorHandler : (ApiException) -> Unit {
    override fun invoke(it: ApiException) {
    }
}

package com.ralrofen.blog.ui.blog

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

/**
 * A failed block request shows the server's message; the list stays as it was.
 */
internal object BlockUserErrorHandler : (ApiException) -> Unit {
    override fun invoke(it: ApiException) {
        ToastUtils.textToast(it.message, ToastUtils.TOAST_LEVEL_FAIL)
    }
}

package com.ralrofen.moment.ui.companion

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

/**
 * Comment request failure (post, reply loading, delete): shows the API error message as a toast.
 */
object CommentRequestError : (ApiException) -> Unit {
    override fun invoke(p1: ApiException) {
        ToastUtils.textToast(p1.message)
    }
}

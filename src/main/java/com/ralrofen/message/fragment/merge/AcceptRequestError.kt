package com.ralrofen.message.fragment.merge

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

/**
 * Toasts the API exception message; no retry or state change follows.
 */
object AcceptRequestError : (ApiException) -> Unit {
    override fun invoke(it: ApiException) {
        ToastUtils.textToast(it.message)
    }
}

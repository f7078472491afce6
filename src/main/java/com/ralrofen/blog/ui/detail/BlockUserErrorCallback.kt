/*
 * Reports a failed block request by showing the exception's message as a toast.
 */
package com.ralrofen.blog.ui.detail

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

object BlockUserErrorCallback : (ApiException) -> Unit {
    override fun invoke(p1: ApiException) {
        ToastUtils.textToast(p1.message)
    }
}

/*
 * Error callback for comment deletion; it shows the exception message as a text toast.
 */
package com.ralrofen.module_center.joke

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

object DeleteCommentError : (ApiException) -> Unit {
    override fun invoke(it: ApiException) {
        ToastUtils.textToast(it.message)
    }
}

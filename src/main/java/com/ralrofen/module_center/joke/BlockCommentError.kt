/*
 * Error callback for the comment-author block request; it shows the ApiException message as a text
 * toast.
 */
package com.ralrofen.module_center.joke

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

object BlockCommentError : (ApiException) -> Unit {
    override fun invoke(it2: ApiException) {
        ToastUtils.textToast(it2.message)
    }
}

/*
 * Error handler for a comment block request that shows the exception message as a toast.
 */
package com.ralrofen.module_center.help

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

object CommitBlockError : (ApiException) -> Unit {
    override fun invoke(it: ApiException) {
        ToastUtils.textToast(it.message)
    }
}

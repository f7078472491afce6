/*
 * Shows a failed block request's message as a toast; it keeps no state, so one shared object
 * serves every request.
 */
package com.ralrofen.module_center.morestory

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

internal object BlockCommentError : (ApiException) -> Unit {

    override fun invoke(error: ApiException) {
        ToastUtils.textToast(error.message)
    }
}

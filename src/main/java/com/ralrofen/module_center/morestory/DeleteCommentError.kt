/*
 * Shows a failed comment deletion's message as a toast; being stateless, one object serves every
 * request.
 */
package com.ralrofen.module_center.morestory

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

internal object DeleteCommentError : (ApiException) -> Unit {

    override fun invoke(error: ApiException) {
        ToastUtils.textToast(error.message)
    }
}

package com.ralrofen.setting.activity

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

/** A failed reset of the passes: the server's message as a toast. */
internal object ResetErrorHandler : (ApiException) -> Unit {
    override fun invoke(e: ApiException) {
        ToastUtils.textToast(e.message)
    }
}

package com.ralrofen.module_center.joke

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

object DeleteTimeLineError : (ApiException) -> Unit {
    /**
     * Only toasts the error, so the details screen stays open.
     */
    override fun invoke(it: ApiException) {
        ToastUtils.textToast(it.message)
    }
}

package com.ralrofen.module_center.help

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

object DeleteHelpError : (ApiException) -> Unit {
    override fun invoke(it: ApiException) {
        // Shows the exception message; the detail screen stays open on failure.
        ToastUtils.textToast(it.message)
    }
}

package com.ralrofen.module_center.help

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

/** Blocking the help post's author failed: the server's message is shown. */
object BlockUserError : (ApiException) -> Unit {
    override fun invoke(it: ApiException) {
        ToastUtils.textToast(it.message)
    }
}

package com.ralrofen.module_center.morestory

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

/** Blocking the post's author failed: the server's message is shown. */
internal object BlockUserError : (ApiException) -> Unit {
    override fun invoke(it: ApiException) {
        ToastUtils.textToast(it.message)
    }
}

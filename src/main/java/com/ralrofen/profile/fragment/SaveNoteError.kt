package com.ralrofen.profile.fragment

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

internal object SaveNoteError : (ApiException) -> Unit {
    /**
     * Toasts the server's error message when saving a note fails.
     */
    override fun invoke(message: ApiException) {
        ToastUtils.textToast(message.message)
    }
}

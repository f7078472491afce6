package com.ralrofen.contact.ui.like

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

/**
 * Shows the failed like request's error message as a toast.
 */
object ToLikeError : Function1<ApiException, Unit> {

    override fun invoke(it: ApiException) {
        ToastUtils.textToast(it.message)
    }
}

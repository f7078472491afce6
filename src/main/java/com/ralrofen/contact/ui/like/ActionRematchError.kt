package com.ralrofen.contact.ui.like

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

/**
 * Shows the failed rematch request's error message as a toast.
 */
object ActionRematchError : Function1<ApiException, Unit> {

    override fun invoke(it: ApiException) {
        ToastUtils.textToast(it.message)
    }

}

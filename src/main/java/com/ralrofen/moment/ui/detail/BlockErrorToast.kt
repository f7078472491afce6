/*
 * Shows a failed block request's message as a text toast; it holds no state, so one object serves
 * every caller.
 */
package com.ralrofen.moment.ui.detail

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

object BlockErrorToast: (ApiException) -> Unit {
    override fun invoke(exp: ApiException) {
        ToastUtils.textToast(exp.message)
    }
}

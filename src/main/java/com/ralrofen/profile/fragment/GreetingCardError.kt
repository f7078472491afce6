package com.ralrofen.profile.fragment

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

internal object GreetingCardError : (ApiException) -> Unit {
    /**
     * Toasts the API error message when sending a greeting card fails.
     */
    override fun invoke(message: ApiException) {
        ToastUtils.textToast(message.message)
    }
}

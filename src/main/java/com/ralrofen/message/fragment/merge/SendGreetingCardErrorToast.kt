package com.ralrofen.message.fragment.merge

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

/**
 * Shows the API error's message as a text toast; keeps no state.
 */
internal object SendGreetingCardErrorToast : (ApiException) -> Unit {
    override fun invoke(error: ApiException) {
        ToastUtils.textToast(error.message)
    }
}

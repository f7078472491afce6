package com.ralrofen.message.fragment

import com.ralrofen.common.net.exception.ApiException

/**
 * Error callback for resending; invoking it has no effect.
 */
internal object ReSendErrorHandler : (ApiException) -> Unit {
    override fun invoke(error: ApiException) {
    }
}

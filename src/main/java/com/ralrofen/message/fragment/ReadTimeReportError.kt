package com.ralrofen.message.fragment

import com.ralrofen.common.net.exception.ApiException

/**
 * Read-time report failures are swallowed, with no toast or retry.
 */
object ReadTimeReportError : (ApiException) -> Unit {
    override fun invoke(it: ApiException) {
        // No-op
    }
}

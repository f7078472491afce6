package com.ralrofen.module_center.morestory

import com.ralrofen.common.net.exception.ApiException

object SubscribeErrorHandler : (ApiException) -> Unit {
    /**
     * Failures are ignored; the already toggled bookmark label is not reverted.
     */
    override fun invoke(it: ApiException) {

    }
}

package com.ralrofen.module_center.morestory

import com.ralrofen.common.net.exception.ApiException

internal object UnSubscribeErrorLambda : (ApiException) -> Unit {
    override fun invoke(it: ApiException) {
    }
}

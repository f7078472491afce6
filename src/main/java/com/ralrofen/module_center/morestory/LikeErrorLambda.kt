package com.ralrofen.module_center.morestory

import com.ralrofen.common.net.exception.ApiException

internal class LikeErrorLambda(private val type: Int) : (ApiException) -> Unit {
    override fun invoke(it: ApiException) {
    }
}

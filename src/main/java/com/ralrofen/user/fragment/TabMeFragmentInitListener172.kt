package com.ralrofen.user.fragment

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

internal object TabMeFragmentInitListener172 : (ApiException) -> Unit {
    override fun invoke(exception: ApiException) {
        // Shows the API exception message as a toast at default level.
        ToastUtils.textToast(exception.message)
    }
}

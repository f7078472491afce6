/*
 * Reports a failed profile update by showing the exception's message in a text toast.
 */
package com.ralrofen.main.activity

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

internal object UpdateProfileError : Function1<ApiException, Unit> {
    override fun invoke(it: ApiException) {
        ToastUtils.textToast(it.message)
    }

}

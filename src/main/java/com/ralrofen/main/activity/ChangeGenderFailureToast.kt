/*
 * Reports a failed gender change by showing the ApiException's message in a text toast.
 */
package com.ralrofen.main.activity

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

internal object ChangeGenderFailureToast :(ApiException)->Unit{
        override fun invoke(it:ApiException) = ToastUtils.textToast(it.message)
}

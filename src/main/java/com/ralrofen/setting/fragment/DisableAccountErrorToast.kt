/*
 * Error handler that shows the ApiException message as a text toast.
 */
package com.ralrofen.setting.fragment

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

object DisableAccountErrorToast: (ApiException) -> Unit {
    override fun invoke(it: ApiException) {
        ToastUtils.textToast(it.message)
    }
}

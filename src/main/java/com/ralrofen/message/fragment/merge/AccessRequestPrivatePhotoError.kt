package com.ralrofen.message.fragment.merge

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

/**
 * A failed private photo access request only shows the server message.
 */
object AccessRequestPrivatePhotoError : (ApiException) -> Unit {
    override fun invoke(it: ApiException) {
        ToastUtils.textToast(it.message)
    }
}

package com.ralrofen.message.fragment.merge

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

/**
 * A failed private photo refusal only shows the server message.
 */
object RefusedRequestPrivatePhotoError : (ApiException) -> Unit {

    override fun invoke(it: ApiException) {
        ToastUtils.textToast(it.message)
    }
}

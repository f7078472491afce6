package com.ralrofen.profile.fragment

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

internal object InviteUserPostPhotoError : (ApiException) -> Unit {
    /**
     * Shows the API error message as a plain toast.
     */
    override fun invoke(message: ApiException) {
        ToastUtils.textToast(message.message)
    }
}

package com.ralrofen.moment.ui.companion

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

object UnHideProfileErrorHandler : (ApiException) -> Unit {
    override fun invoke(exception: ApiException) {
        // Only shows the message; no follow-up action is run on failure here.
        ToastUtils.textToast(exception.message)
    }
}

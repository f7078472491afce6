package com.ralrofen.moment.ui.companion

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

/**
 * Delete failure: shows the API error message as a toast.
 */
object CompanionCommentActivityDeleteCommentRequest2 : (ApiException) -> Unit {
    override fun invoke(p1: ApiException) {
        ToastUtils.textToast(p1.message)
    }
}

package com.ralrofen.message.fragment.merge

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

/**
 * A failed invite only shows the server message; no state changes.
 */
object AcceptInviteError : (ApiException) -> Unit {
    override fun invoke(it: ApiException) {
        ToastUtils.textToast(it.message)
    }
}

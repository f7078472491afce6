/*
 * Shows the message of an ApiException as a text toast, and holds no state.
 */
package com.ralrofen.message.fragment

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

object SaveNoteErrorToast : (ApiException) -> Unit {
    override fun invoke(it: ApiException) {
        ToastUtils.textToast(it.message)
    }
}

/*
 * Error callback for the block request that shows the API exception's message to the user as a
 * toast.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

internal object BlockUserError : (ApiException) -> Unit {
    override fun invoke(e: ApiException) {
        ToastUtils.textToast(e.message)
    }
}

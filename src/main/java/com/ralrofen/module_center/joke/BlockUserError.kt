/*
 * Error callback for the timeline-author block request; it shows the ApiException message as a
 * text toast.
 */
package com.ralrofen.module_center.joke

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

object BlockUserError : (ApiException) -> Unit {
    override fun invoke(it2: ApiException) {
        ToastUtils.textToast(it2.message)
    }
}

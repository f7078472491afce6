/*
 * Error handler that ignores the ApiException and shows nothing.
 */
package com.ralrofen.module_center.help

import com.ralrofen.common.net.exception.ApiException

object DeleteCommentError : (ApiException) -> Unit {
    override fun invoke(it: ApiException) {

    }
}

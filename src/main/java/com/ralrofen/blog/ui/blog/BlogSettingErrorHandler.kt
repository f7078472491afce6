package com.ralrofen.blog.ui.blog

import com.ralrofen.common.net.exception.ApiException

/**
 * Blog-setting request errors lead to no message and no state change here.
 */
internal object BlogSettingErrorHandler : (ApiException) -> Unit {
    override fun invoke(it: ApiException) {

    }
}

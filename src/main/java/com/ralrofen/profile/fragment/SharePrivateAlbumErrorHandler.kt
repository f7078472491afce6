package com.ralrofen.profile.fragment

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

/**
 * actionPrivateAlbum action = share 请求失败回调: shows the API error message as a plain toast.
 */
internal object SharePrivateAlbumErrorHandler : (ApiException) -> Unit {
    override fun invoke(e: ApiException) {
        ToastUtils.textToast(e.message)
    }
}

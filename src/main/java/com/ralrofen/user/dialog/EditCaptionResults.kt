package com.ralrofen.user.dialog

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

/** A caption could not be saved: the server's reason is shown. */
internal object EditCaptionFailure : (ApiException) -> Unit {
    override fun invoke(e: ApiException) = ToastUtils.textToast(e.message)
}

/** The caption request ended, saved or not: the viewer's loading state goes away. */
internal class EditCaptionDone(private val dialog: GalleryPhotoDialog) : () -> Unit {
    override fun invoke() = dialog.dismissLoading()
}

package com.ralrofen.user.activity

import com.ralrofen.common.net.exception.ApiException


class EditMyFirstDateIdeaActivityUploadError(
    private val activity: EditMyFirstDateIdeaActivity,
) : (ApiException) -> Unit {
    /**
     * The exception is ignored; only the loading indicator is dismissed.
     */
    override fun invoke(it: ApiException) {
        activity.dismissLoading()
    }
}

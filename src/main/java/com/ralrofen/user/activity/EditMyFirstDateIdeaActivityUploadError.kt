package com.ralrofen.user.activity

import com.ralrofen.common.net.exception.ApiException

import kotlin.jvm.internal.Lambda

class EditMyFirstDateIdeaActivityUploadError(
    private val activity: EditMyFirstDateIdeaActivity,
) : Lambda<Unit>(1), (ApiException) -> Unit {
    /**
     * The exception is ignored; only the loading indicator is dismissed.
     */
    override fun invoke(it: ApiException) {
        activity.dismissLoading()
    }
}

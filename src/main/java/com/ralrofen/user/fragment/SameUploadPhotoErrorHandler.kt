/*
 * Shows a toast when an API error carries the same-photo upload code; every other error code
 * passes without any feedback.
 */
package com.ralrofen.user.fragment

import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R

// 重复上传的错误
internal object SameUploadPhotoErrorHandler: (ApiException) -> Unit {
    override fun invoke(error: ApiException) {
        // Only this one numeric code triggers the toast, matched against the enum entry's code.
        if (error.code == ErrorCode.ERROR_UPLOAD_SAME_PHOTO.code) {
            ToastUtils.textToast(string(R.string.label_upload_same_photo_tip))
        }
    }
}

/*
 * After 200 ms on the calling thread's looper, hides the activity's loading indicator and shows
 * the exception's message as a toast.
 */
package com.ralrofen.moment.ui.companion

import android.os.Handler
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.util.ToastUtils

class PostPhotosErrorHandler(private val activity: CompanionAddActivity) : (ApiException) -> Unit {
    override fun invoke(exception: ApiException) {
        Handler().postDelayed(
            {
                activity.dismissLoading()
                ToastUtils.textToast(exception.message)
            },
            200
        )
    }
}

package com.ralrofen.common.net.subscriber

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.error
import com.ralrofen.common.net.helper.isTokenError
import com.ralrofen.common.net.helper.next
import com.ralrofen.common.net.helper.tokenError
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.subscribers.DisposableSubscriber

/**
 * 封装 HttpObserver
 * 可传递一个LifecycleOwner作为参数，能够自动取消订阅，否则只能等到result返回才会取消订阅
 */
class HttpResultSubscriber<T>(
    owner: LifecycleOwner? = null,
    val onSuccess: (T) -> Unit = {},
    val onFailed: (ApiException) -> Unit = {},
    val onFinish: () -> Unit = {},
    val onVideoUpload: (T) -> Unit = {}
) : DisposableSubscriber<HttpResult<T>>(), DefaultLifecycleObserver {

    // Registering here lets onDestroy(owner) dispose this subscriber when the owner is destroyed,
    // before any result arrives.
    init {
        owner?.lifecycle?.addObserver(this)
    }

    override fun onNext(result: HttpResult<T>) {
        if (next(result)) {
            // Even when next(result) passes, null data is reported through onFailed, so onSuccess
            // and onVideoUpload never get null.
            if (result.data == null) {
                onFailed(error(ApiException(result.code, result.msg, result.data)))
            } else {
                if (result.code == ErrorCode.SUCCESS.code) {
                    onSuccess(result.data!!)
                } else if (result.code == ErrorCode.VIDEO_UPLOADED.code) {
                    onVideoUpload(result.data!!)
                }
            }
        } else {
            onFailed(error(ApiException(result.code, result.msg, result.data)))
        }
        // onFinish runs after every result, whichever branch was taken.
        onFinish()
    }

    override fun onError(t: Throwable) {
        val throwable = error(t)
        // Token errors go to tokenError and skip onFailed.
        if (isTokenError(throwable)) {
            tokenError()
        } else {
            onFailed(throwable)
        }
        onFinish()
    }

    override fun onComplete() {
        dispose()
    }

    fun onDestroy() {
        if (!isDisposed) dispose()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        if (!isDisposed) dispose()
        super.onDestroy(owner)
    }
}

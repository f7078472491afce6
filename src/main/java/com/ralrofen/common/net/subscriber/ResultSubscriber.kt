/*
 * Adapts an HttpResult stream to two callbacks. onNext sends accepted codes (see next) to success,
 * and turns all other codes into an ApiException passed through error. A thrown failure is
 * normalized the same way. A token failure signs the user out instead of reaching the error
 * callback. Registering as the owner's lifecycle observer lets onDestroy dispose the subscription.
 */
package com.ralrofen.common.net.subscriber

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.helper.error
import com.ralrofen.common.net.helper.isTokenError
import com.ralrofen.common.net.helper.next
import com.ralrofen.common.net.helper.tokenError
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.subscribers.DisposableSubscriber

/**
 * Like [HttpResultSubscriber], but success gets the whole [HttpResult] (code, msg and data, data
 * possibly null), for answers that carry their value in msg. Disposed when owner is destroyed.
 */
class ResultSubscriber<T>(
    owner: LifecycleOwner? = null,
    success: (HttpResult<T>) -> Unit = {},
    error: (ApiException) -> Unit = {},
) : DisposableSubscriber<HttpResult<T>>(), DefaultLifecycleObserver {

    private val onSuccess = success
    private val onFailed = error

    init {
        owner?.lifecycle?.addObserver(this)
    }

    override fun onNext(result: HttpResult<T>) {
        if (next(result)) {
            onSuccess(result)
        } else {
            // The answer's code, msg and data are kept; error only swaps in a default message when
            // the message is null or empty.
            onFailed(error(ApiException(result.code, result.msg, result.data)))
        }
    }

    override fun onError(t: Throwable) {
        val throwable = error(t)
        if (isTokenError(throwable)) {
            tokenError()
        } else {
            onFailed(throwable)
        }
    }

    override fun onComplete() {
        dispose()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        if (!isDisposed) dispose()
        super.onDestroy(owner)
    }
}

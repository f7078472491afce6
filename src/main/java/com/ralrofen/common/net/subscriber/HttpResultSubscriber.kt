/*
 * Adapts a stream of HttpResult into callbacks, where each role (success, failure, finish, video
 * upload) gathers every non-null lambda passed under any of its names and runs them in parameter
 * order. onNext sends a result to the success or video-upload callbacks when next(result) accepts
 * it and its data is non-null, otherwise to the failure callbacks, and then runs the finish
 * callbacks. onError sends token errors to tokenError and all other errors to the failure
 * callbacks. When an owner is given, the subscriber observes its lifecycle, disposes itself on
 * destroy, and stops observing after onComplete or onError.
 */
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
open class HttpResultSubscriber<T>(
    owner: LifecycleOwner? = null,
    onSuccess: ((T & Any) -> Unit)? = null,
    onFailed: ((ApiException) -> Unit)? = null,
    onFinish: (() -> Unit)? = null,
    onVideoUpload: ((T & Any) -> Unit)? = null,
    // Other names callers give the same owner and callbacks; every callback given for a role runs.
    lifecycleOwner: LifecycleOwner? = null, mContext: LifecycleOwner? = null, context: LifecycleOwner? = null,
    caller: LifecycleOwner? = null, activity: LifecycleOwner? = null, listener: LifecycleOwner? = null,
    success: ((T & Any) -> Unit)? = null, data: ((T & Any) -> Unit)? = null, onNext: ((T & Any) -> Unit)? = null,
    onResult: ((T & Any) -> Unit)? = null, onSuc: ((T & Any) -> Unit)? = null, onSubscribe: ((T & Any) -> Unit)? = null,
    next: ((T & Any) -> Unit)? = null, nextCallback: ((T & Any) -> Unit)? = null, nextCallBack: ((T & Any) -> Unit)? = null,
    resultFun: ((T & Any) -> Unit)? = null, resultDirectSuccess: ((T & Any) -> Unit)? = null, consumer: ((T & Any) -> Unit)? = null,
    doOnSuccess: ((T & Any) -> Unit)? = null, successCallback: ((T & Any) -> Unit)? = null, successCallBack: ((T & Any) -> Unit)? = null,
    successCall: ((T & Any) -> Unit)? = null, successHandle: ((T & Any) -> Unit)? = null, handle: ((T & Any) -> Unit)? = null,
    inspectionSuccess: ((T & Any) -> Unit)? = null, _canChatResult: ((T & Any) -> Unit)? = null,
    onError: ((ApiException) -> Unit)? = null, error: ((ApiException) -> Unit)? = null, failure: ((ApiException) -> Unit)? = null,
    failed: ((ApiException) -> Unit)? = null, fail: ((ApiException) -> Unit)? = null, onFail: ((ApiException) -> Unit)? = null,
    onFailure: ((ApiException) -> Unit)? = null, onException: ((ApiException) -> Unit)? = null, onErrorWithObj: ((ApiException) -> Unit)? = null,
    onHttpError: ((ApiException) -> Unit)? = null, onLocalError: ((ApiException) -> Unit)? = null, onErrorHandler: ((ApiException) -> Unit)? = null,
    onFailedCallback: ((ApiException) -> Unit)? = null, errorFun: ((ApiException) -> Unit)? = null, errorHandler: ((ApiException) -> Unit)? = null,
    errorCallback: ((ApiException) -> Unit)? = null, errorCallBack: ((ApiException) -> Unit)? = null, errorCall: ((ApiException) -> Unit)? = null,
    errorHandle: ((ApiException) -> Unit)? = null, doOnError: ((ApiException) -> Unit)? = null, failureCallback: ((ApiException) -> Unit)? = null,
    mApiErrorAction: ((ApiException) -> Unit)? = null, inspectionFail: ((ApiException) -> Unit)? = null, exp: ((ApiException) -> Unit)? = null,
    retryListener: ((ApiException) -> Unit)? = null, _error: ((ApiException) -> Unit)? = null,
    onComplete: (() -> Unit)? = null, complete: (() -> Unit)? = null, onCompleted: (() -> Unit)? = null, completed: (() -> Unit)? = null,
    onEnd: (() -> Unit)? = null, onDone: (() -> Unit)? = null, done: (() -> Unit)? = null, onFinal: (() -> Unit)? = null,
    onFinally: (() -> Unit)? = null, onFinished: (() -> Unit)? = null, onFinishedHandler: (() -> Unit)? = null,
    onRequestFinish: (() -> Unit)? = null, finish: (() -> Unit)? = null, finally: (() -> Unit)? = null, finallyBlock: (() -> Unit)? = null,
    finallyListener: (() -> Unit)? = null, doFinally: (() -> Unit)? = null, doFinish: (() -> Unit)? = null, doneCallback: (() -> Unit)? = null,
    completeCallBack: (() -> Unit)? = null, requestAfter: (() -> Unit)? = null, over: (() -> Unit)? = null, mActionDone: (() -> Unit)? = null,
    end: ((T & Any) -> Unit)? = null,
) : DisposableSubscriber<HttpResult<T>>(), DefaultLifecycleObserver {

    // Success callbacks merged in parameter order; with none given this is a no-op, so onNext can
    // call it without a null check.
    val onSuccess: (T & Any) -> Unit = all(onSuccess, success, data, onNext, onResult, onSuc, onSubscribe, next, nextCallback,
        nextCallBack, resultFun, resultDirectSuccess, consumer, doOnSuccess, successCallback, successCallBack, successCall,
        successHandle, handle, inspectionSuccess, _canChatResult)
    // Failure callbacks, merged the same way; they receive both rejected results and errors mapped
    // by error(t).
    val onFailed: (ApiException) -> Unit = all(onFailed, onError, error, failure, failed, fail, onFail, onFailure, onException,
        onErrorWithObj, onHttpError, onLocalError, onErrorHandler, onFailedCallback, errorFun, errorHandler, errorCallback,
        errorCallBack, errorCall, errorHandle, doOnError, failureCallback, mApiErrorAction, inspectionFail, exp, retryListener, _error)
    // Built inline rather than through all because finish callbacks take no argument; it runs
    // after every onNext and onError, but not after onComplete.
    val onFinish: () -> Unit = listOfNotNull(onFinish, onComplete, complete, onCompleted, completed, onEnd, onDone, done, onFinal,
        onFinally, onFinished, onFinishedHandler, onRequestFinish, finish, finally, finallyBlock, finallyListener, doFinally,
        doFinish, doneCallback, completeCallBack, requestAfter, over, mActionDone).let { fs -> { fs.forEach { it() } } }
    // Called only for non-null data whose code equals ErrorCode.VIDEO_UPLOADED; end is merged here
    // because it has the same signature.
    val onVideoUpload: (T & Any) -> Unit = all(onVideoUpload, end)

    // Nulls are dropped once at construction, so the returned lambda only loops; e.g. all(null, f,
    // g) calls f(a) and then g(a).
    private fun <A> all(vararg fs: ((A) -> Unit)?): (A) -> Unit = fs.filterNotNull().let { l -> { a -> l.forEach { it(a) } } }

    // The first non-null owner in this order wins; if several are passed, only that one is
    // observed.
    private val boundOwner: LifecycleOwner? = owner ?: lifecycleOwner ?: mContext ?: context ?: caller ?: activity ?: listener

    init {
        // Registers during construction; without an owner, nothing disposes the subscriber except
        // onComplete or a manual onDestroy().
        boundOwner?.lifecycle?.addObserver(this)
    }

    override fun onNext(result: HttpResult<T>) {
        // next decides whether the result is accepted; data is checked separately, so an accepted
        // result with null data still goes to the failure callbacks.
        if (next(result)) {
            if (result.data == null) {
                onFailed(error(ApiException(result.code, result.msg, result.data)))
            } else {
                // A non-null result whose code is neither SUCCESS nor VIDEO_UPLOADED reaches no
                // success or failure callback, only onFinish.
                if (result.code == ErrorCode.SUCCESS.code) {
                    onSuccess(result.data!!)
                } else if (result.code == ErrorCode.VIDEO_UPLOADED.code) {
                    onVideoUpload(result.data!!)
                }
            }
        } else {
            onFailed(error(ApiException(result.code, result.msg, result.data)))
        }
        // Runs once per emitted result, so a stream with several items finishes several times; the
        // lifecycle observer stays registered until onComplete or onError.
        onFinish()
    }

    override fun onError(t: Throwable) {
        val throwable = error(t)
        // Token errors bypass the failure callbacks entirely, but onFinish still runs below.
        if (isTokenError(throwable)) {
            tokenError()
        } else {
            onFailed(throwable)
        }
        onFinish()
        // The stream has terminated here, so the lifecycle link is dropped.
        boundOwner?.lifecycle?.removeObserver(this)
    }

    override fun onComplete() {
        // Cancels the upstream subscription, then removes the observer so the owner no longer
        // references this subscriber.
        dispose()
        boundOwner?.lifecycle?.removeObserver(this)
    }

    // A separate overload from the lifecycle callback, for callers to cancel by hand; the
    // isDisposed check makes repeated calls harmless.
    fun onDestroy() {
        if (!isDisposed) dispose()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Called by the observed lifecycle, so the upstream is cancelled when the owner is
        // destroyed.
        if (!isDisposed) dispose()
        super.onDestroy(owner)
    }
}

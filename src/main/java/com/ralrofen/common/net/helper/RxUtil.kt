package com.ralrofen.common.net.helper

import com.ralrofen.common.net.result.HttpResult
import io.reactivex.FlowableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object RxUtil {

    /** Runs the request on the IO scheduler and delivers the result on the main thread. */
    fun <T> ioMain(): FlowableTransformer<HttpResult<T>, HttpResult<T>> = FlowableTransformer {
        it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /** Runs the request on a new thread and delivers the result on the main thread. */
    fun <T> newMain(): FlowableTransformer<HttpResult<T>, HttpResult<T>> = FlowableTransformer {
        it.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
    }
}

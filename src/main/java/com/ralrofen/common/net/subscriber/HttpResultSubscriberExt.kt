package com.ralrofen.common.net.subscriber

import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.net.exception.ApiException

/**
 * A subscriber for answers whose data is an object of which only one field matters: [bizData]
 * names it, and its text reaches onNext/onSuccess (e.g. the id of a new comment).
 */
class HttpResultSubscriberExt(
    owner: LifecycleOwner? = null,
    onNext: ((String) -> Unit)? = null,
    onError: ((ApiException) -> Unit)? = null,
    onFinish: (() -> Unit)? = null,
    bizData: String = "id",
    onSuccess: ((String) -> Unit)? = null,
    // and: onFailed = onError, key = bizData
    onFailed: ((ApiException) -> Unit)? = null,
    key: String? = null,
) : HttpResultSubscriber<Map<String, Any?>>(
    owner,
    onSuccess = { data ->
        val value = data[key ?: bizData]?.let { if (it is Double && it % 1.0 == 0.0) it.toLong().toString() else it.toString() } ?: ""
        onNext?.invoke(value)
        onSuccess?.invoke(value)
    },
    onFailed = onError ?: onFailed,
    onFinish = onFinish,
)

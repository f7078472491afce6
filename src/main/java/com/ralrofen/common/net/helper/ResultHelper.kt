package com.ralrofen.common.net.helper

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonParseException
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.result.HttpResult
import retrofit2.HttpException
import java.io.IOException

/** True when the server accepted the request: plain success or an already uploaded video. */
fun next(result: HttpResult<*>): Boolean =
    result.code == ErrorCode.SUCCESS.code || result.code == ErrorCode.VIDEO_UPLOADED.code

/** Turns any failure into an ApiException with a code and a message to show. */
fun error(t: Throwable): ApiException = when (t) {
    is ApiException -> if (t.message.isNullOrEmpty()) ApiException(t.code, ErrorCode.UNKNOWN.message, t.data) else t
    is HttpException -> if (t.code() == ErrorCode.ERROR_TOKEN_INVALID.code) {
        ApiException(ErrorCode.ERROR_TOKEN_INVALID.code, ErrorCode.ERROR_TOKEN_INVALID.message)
    } else {
        ApiException(t.code(), ErrorCode.NETWORK_ERROR.message)
    }
    is JsonParseException -> ApiException(ErrorCode.PARSE_ERROR.code, ErrorCode.PARSE_ERROR.message)
    is IOException -> ApiException(ErrorCode.NETWORK_ERROR.code, ErrorCode.NETWORK_ERROR.message)
    else -> ApiException(ErrorCode.UNKNOWN.code, t.message ?: ErrorCode.UNKNOWN.message)
}

fun isTokenError(e: ApiException): Boolean = e.code == ErrorCode.ERROR_TOKEN_INVALID.code

/** The session is no longer valid: the local session is cleared and the sign-in page opens. */
fun tokenError() {
    val signOut = Runnable { if (UserManager.instance.isLogin()) UserManager.instance.signOut(true) }
    if (Looper.myLooper() == Looper.getMainLooper()) signOut.run() else Handler(Looper.getMainLooper()).post(signOut)
}

package com.ralrofen.common.net.exception

/**
 * A failed request: the server's error code and message, with any data sent along with the error.
 */
class ApiException(
    val code: Int,
    override val message: String?,
    val data: Any? = null
) : Exception(message) {
    /** The request never got an answer (no connection, timeout). */
    val isNetError: Boolean get() = code == ErrorCode.NETWORK_ERROR.code

    /** Another name for [message]. */
    val msg: String? get() = message
}

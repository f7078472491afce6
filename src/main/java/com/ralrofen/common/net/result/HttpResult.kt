package com.ralrofen.common.net.result

/**
 * Envelope of every API answer: `{"code": 0, "msg": "...", "data": ...}`.
 */
class HttpResult<out T>(
    val code: Int = 0,
    val msg: String? = null,
    val data: T? = null
)

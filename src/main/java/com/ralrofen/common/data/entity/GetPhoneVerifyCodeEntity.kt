package com.ralrofen.common.data.entity

/**
 * Answer to a request for a phone or e-mail verification code: the key to send back together
 * with the code.
 */
data class GetPhoneVerifyCodeEntity(
    var key: String = "",
)

package com.ralrofen.common.data.entity

/**
 * A picture code to copy: captcha is a data URL ("data:image/png;base64,...").
 */
data class CaptchaEntity(
    var captcha: String = "",
)

package com.ralrofen.common.data.entity

/** One country of the phone-code picker: its dialing code and English name. */
data class PhoneCodeEntity(
    var code: Int = 0,
    var en: String = "",
)

package com.ralrofen.sign.activity

/** One sign-up answer (form key and value) posted on the event bus by a sign-up step. */
data class TempParamEvent(val key: String, val value: String)

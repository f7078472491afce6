package com.ralrofen.common.event

/** The user's phone number has just been verified. */
class VerifyPhoneEvent

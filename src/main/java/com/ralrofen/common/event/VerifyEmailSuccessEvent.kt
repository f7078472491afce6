package com.ralrofen.common.event

/** The email address was verified. */
class VerifyEmailSuccessEvent

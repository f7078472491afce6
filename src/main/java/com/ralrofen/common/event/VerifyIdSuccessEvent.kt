package com.ralrofen.common.event

/** A photo / ID / video verification was sent for review. */
class VerifyIdSuccessEvent

package com.ralrofen.common.event

/** A live-support chat ended and the user may rate it. */
class LiveSupportRateEvent

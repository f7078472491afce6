package com.ralrofen.common.event

/** The app went to the background (status 1) or came back to the foreground (status 0). */
data class ForegroundEvent(val status: Int)

package com.ralrofen.common.event

/** The open chat went back to its default background. */
class CancelChatBackgroundEvent

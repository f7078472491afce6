package com.ralrofen.common.event

/** Posted when a chat-room report screen is left without reporting. */
class CloseReportEvent

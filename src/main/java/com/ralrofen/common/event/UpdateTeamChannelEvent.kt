package com.ralrofen.common.event

/** The team channel was subscribed ([isOpen]) or unsubscribed. */
data class UpdateTeamChannelEvent(
    val isOpen: Boolean,
)

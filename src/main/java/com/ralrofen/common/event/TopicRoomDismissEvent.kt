package com.ralrofen.common.event

/** Posted when the owner dismisses the topic room roomId. */
data class TopicRoomDismissEvent(var roomId: String = "")

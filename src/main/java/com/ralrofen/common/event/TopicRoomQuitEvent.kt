package com.ralrofen.common.event

/** Posted when the user quits the topic room roomId. */
data class TopicRoomQuitEvent(var roomId: String = "")

package com.ralrofen.common.event

/** Posted when the user joins the topic room roomId. */
data class TopicRoomJoinEvent(var roomId: String = "")

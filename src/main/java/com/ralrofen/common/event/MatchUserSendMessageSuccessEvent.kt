package com.ralrofen.common.event

/** A message to the match [userId] was sent; realChat = 1 once the two have really chatted. */
data class MatchUserSendMessageSuccessEvent(
    var userId: String = "",
    var realChat: Int = 0,
)

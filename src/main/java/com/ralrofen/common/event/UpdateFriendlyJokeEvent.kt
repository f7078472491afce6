package com.ralrofen.common.event

/** The signed-in user's friendly jokes changed: their text ([des]) and how many there are. */
class UpdateFriendlyJokeEvent(val des: String, val count: Int)

package com.ralrofen.common.event

/** A moment, blog post or fun event ([timeLineBlogId]) was liked ([liked] true) or unliked. */
data class LikeTimeLineBlogEvent(val timeLineBlogId: String, val liked: Boolean)

package com.ralrofen.common.event

/** The signed-in user liked (1) or unliked (0) the perfect-date idea of [userId]. */
class FirstIdeaLikeChangeEvent(val userId: String, val liked: Int)

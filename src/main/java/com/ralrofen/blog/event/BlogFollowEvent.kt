package com.ralrofen.blog.event

/** The signed-in user followed ([isFollowed] true) or unfollowed the blog of [userId]. */
data class BlogFollowEvent(val userId: String, val isFollowed: Boolean)

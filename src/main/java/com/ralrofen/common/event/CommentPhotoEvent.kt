package com.ralrofen.common.event

/** The photo browser asks its caller to open the comments of photo [attachId]. */
data class CommentPhotoEvent(val attachId: String)

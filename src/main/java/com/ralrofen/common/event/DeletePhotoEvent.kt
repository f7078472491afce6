package com.ralrofen.common.event

/** One of the user's photos was deleted; type tells which kind of photo. */
data class DeletePhotoEvent(val type: Int = 0)

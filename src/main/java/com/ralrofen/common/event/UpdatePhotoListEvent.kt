package com.ralrofen.common.event

/** Posted when the photo list changed; isRefresh asks listeners to reload it. */
data class UpdatePhotoListEvent(val isRefresh: Boolean)

package com.ralrofen.common.event

/** The card gallery position now chosen, -1 for none. */
data class MorePhotoPositionEvent(val isSelect: Int)

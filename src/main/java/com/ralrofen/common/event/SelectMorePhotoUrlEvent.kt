package com.ralrofen.common.event

/** The address of the photo chosen in the card gallery ("" = none). */
data class SelectMorePhotoUrlEvent(val photoUrl: String)

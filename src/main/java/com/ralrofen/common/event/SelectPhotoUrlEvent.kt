package com.ralrofen.common.event

/** The greeting card's chosen photo address ("" = none). */
data class SelectPhotoUrlEvent(val photoUrl: String)

package com.ralrofen.common.event

/** The attach id of the photo chosen in the card gallery ("" = none). */
data class SelectMorePhotoAttachIdEvent(val photoAttachId: String)

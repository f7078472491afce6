package com.ralrofen.common.event

/** The photo browser asked [userId] to post photos (hasRequestedPhoto = 1). */
data class PhotoBrowserRemindEvent(
    var userId: String = "",
    var hasRequestedPhoto: Int = 0,
    /** The photo the profile scrolls back to. */
    var index: Int = 0,
)

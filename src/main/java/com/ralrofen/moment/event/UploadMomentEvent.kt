package com.ralrofen.moment.event

import com.ralrofen.moment.entity.CacheMoment

/** Progress or end (state 2 posted, 3 failed) of a moment upload. */
data class UploadMomentEvent(val cacheMoment: CacheMoment)

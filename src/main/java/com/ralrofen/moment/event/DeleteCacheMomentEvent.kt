package com.ralrofen.moment.event

import com.ralrofen.moment.entity.CacheMoment

/** The user dropped a failed upload from the moments list. */
data class DeleteCacheMomentEvent(val cacheMoment: CacheMoment)

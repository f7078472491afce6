package com.ralrofen.common.event

/** My "learned from experience" text is now [content]. */
data class UpdateExperienceEvent(val content: String)

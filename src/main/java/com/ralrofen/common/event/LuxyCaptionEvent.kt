package com.ralrofen.common.event

/** The user wrote a caption ([captionStr]) for the luxury photo being edited. */
data class LuxyCaptionEvent(val captionStr: String)

package com.ralrofen.common.event

/** Posted when one profile option field changed: type is the field name, id the option key chosen. */
data class UpdateStuffProfileEvent(val type: String, val id: Long)

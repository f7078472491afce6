package com.ralrofen.common.event

/** I hid [userId] from my search ([isHide]) or showed them again. */
data class UpdateHideFromSearchEvent(
    val userId: String,
    val isHide: Boolean,
)

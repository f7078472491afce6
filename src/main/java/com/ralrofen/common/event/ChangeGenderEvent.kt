package com.ralrofen.common.event

/** Posted when the signed-in user's gender changed; gender is the new gender key. */
data class ChangeGenderEvent(val gender: Int)

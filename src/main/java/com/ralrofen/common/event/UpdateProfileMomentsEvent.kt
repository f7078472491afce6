package com.ralrofen.common.event

/** The first page of the signed-in user's own moments was loaded with [count] posts. */
data class UpdateProfileMomentsEvent(val count: Int)

package com.ralrofen.common.event

/** The signed-in user's profile videos changed (UserManager's user holds the new list). */
class UpdateProfileVideoEvent

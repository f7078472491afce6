package com.ralrofen.common.event

/** The signed-in user's hidden / visible state changed. */
class UpdateProfileStatusEvent

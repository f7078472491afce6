package com.ralrofen.common.event

/** A new comment was left on a profile: the profile shown reloads. */
class NewProfileCommentEvent

package com.ralrofen.common.event

/** Posted when the profile completion score should be requested again. */
class UpdateProfileScoreEvent

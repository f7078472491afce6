package com.ralrofen.common.event

/** The signed-in user asked to join (or to hold again) the fun event [companionId]. */
data class CompanionJoinEvent(val companionId: String)

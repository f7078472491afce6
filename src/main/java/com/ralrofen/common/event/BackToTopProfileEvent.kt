package com.ralrofen.common.event

/** Scroll the profile page shown back to its top. */
class BackToTopProfileEvent

package com.ralrofen.common.event

/** The signed-in user posted a new fun event. */
class CompanionPostEvent

package com.ralrofen.common.event

/** Closes the career stories screens (posted when a story editor opened from a preview closes). */
class FinishCareerEvent

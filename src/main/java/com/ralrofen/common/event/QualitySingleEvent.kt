package com.ralrofen.common.event

/** One part ([type]) of the quality-single verification changed to [status]. */
class QualitySingleEvent(val type: Int, val status: Int)

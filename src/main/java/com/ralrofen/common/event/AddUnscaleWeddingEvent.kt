package com.ralrofen.common.event

/** A wedding company was added to the upscale wedding list. */
class AddUnscaleWeddingEvent

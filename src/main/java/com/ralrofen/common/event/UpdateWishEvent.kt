package com.ralrofen.common.event

/** My life wish was saved. */
class UpdateWishEvent

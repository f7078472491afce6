package com.ralrofen.common.event

/** A friendly joke was posted: the jokes lists reload. */
class UpdateJokesEvent

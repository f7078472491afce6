package com.ralrofen.common.event

/** Posted after the discover search filter was saved. */
class UpdateSearchFilterEvent

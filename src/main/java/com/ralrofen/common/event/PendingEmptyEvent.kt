package com.ralrofen.common.event

/** The pending join requests of a fun event have all been answered. */
class PendingEmptyEvent

package com.ralrofen.common.event

/** A private note about a user was saved or changed. */
class PrivateNoteEvent

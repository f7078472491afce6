package com.ralrofen.common.event

/**
 * The open topic room was deleted: its page offers no more room actions.
 */
class DeleteRoomEvent

package com.ralrofen.common.event

/**
 * Asks the topic room classification page to show the tab at index (0 all, 1 created, 2 joined).
 */
class JoinedTopicChatroomEvent(val index: Int)

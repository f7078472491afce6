/*
 * Wraps a topic-creation entity with a creation flag that defaults to true.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.ChatRoomTopicCreateEntity

data class TopicRoomEditEvent(var topicCreateEntity: ChatRoomTopicCreateEntity, var initCreate: Boolean = true,)

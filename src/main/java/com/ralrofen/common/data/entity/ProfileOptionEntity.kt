package com.ralrofen.common.data.entity

/**
 * The server's option lists (GET user/profileOption).
 */
data class ProfileOptionEntity(
    var topicBackground: List<TopicCoverEntity> = emptyList(),
)

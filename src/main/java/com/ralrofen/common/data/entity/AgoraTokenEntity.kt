package com.ralrofen.common.data.entity

/**
 * Token the Agora video-call SDK signs in with.
 */
data class AgoraTokenEntity(
    var token: String = "",
)

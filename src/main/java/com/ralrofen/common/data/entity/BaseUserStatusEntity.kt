package com.ralrofen.common.data.entity

import java.io.Serializable

/** A user in a short list (e.g. who liked a perfect-date idea): id and avatar. */
data class BaseUserStatusEntity(
    var userId: String = "",
    var userAvatar: String = "",
) : Serializable

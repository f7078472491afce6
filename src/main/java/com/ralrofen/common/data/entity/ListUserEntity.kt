package com.ralrofen.common.data.entity

/**
 * A user as shown in lists (search, likes, views ...).
 */
data class ListUserEntity(
    var userId: String = "",
)

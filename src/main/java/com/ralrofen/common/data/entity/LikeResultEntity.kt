package com.ralrofen.common.data.entity

/**
 * Answer of a like, pass or undo: result = the action was recorded, matched = 1 when the like
 * made a match (the other user had already liked me).
 */
data class LikeResultEntity(
    var result: Boolean = false,
    var matched: Int = 0,
)

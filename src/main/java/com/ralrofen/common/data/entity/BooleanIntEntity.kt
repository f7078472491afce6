package com.ralrofen.common.data.entity

/**
 * An answer whose result is a number: 1 means done.
 */
data class BooleanIntEntity(
    var result: Int = 0,
)

/*
 * A server answer that carries only a true or false result.
 */
package com.ralrofen.common.data.entity

data class BooleanEntity(
    var result: Boolean = false,
)

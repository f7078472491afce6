package com.ralrofen.common.data.entity

/** A server answer holding one number. */
data class IntEntity(var result: Int = 0)

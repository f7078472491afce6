package com.ralrofen.common.data.entity

/** A server answer holding one number ([result]), or the id of something made ([id]). */
data class IntEntity(var result: Int = 0, var id: Int = 0)

package com.ralrofen.common.data.entity

/**
 * The burn-after-reading state of a chat picture (a message's x_info): when I opened it
 * ([iReadTime]) and when the partner did ([oppositeReadTime]), seconds, 0 while not opened.
 */
data class BoltInfoEntity(
    var iReadTime: Long = 0L,
    var oppositeReadTime: Long = 0L,
)

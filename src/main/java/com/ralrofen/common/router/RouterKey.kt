package com.ralrofen.common.router

/** Extra keys shared by several routes. */
object RouterKey {
    /** A chat room topic's head: (notification id, companion id). */
    const val KEY_HEAD_INFO = "KEY_HEAD_INFO"
}

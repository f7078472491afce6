package com.ralrofen.common.data.entity

import java.io.Serializable

/** An auto-reply message of the user's own: sent to whoever writes to them. */
data class AutoMessageEntity(
    var id: String = "",
    var content: String = "",
) : Serializable

package com.ralrofen.common.data.config

import java.io.Serializable

/** One wink message the app offers (the server's wink item list); type 1 is a user's own custom wink. */
data class WinkEntity(
    var id: String = "",
    var descr: String = "",
    var type: Int = 0,
) : Serializable {
    fun isCustomType(): Int = if (type == 1) 1 else 0
}

package com.ralrofen.common.data.entity

import java.io.Serializable

/** A wink text the user wrote; status 1 = approved and usable. */
data class CustomWinkEntity(
    var id: String = "",
    var content: String = "",
    var status: Int = 0,
) : Serializable

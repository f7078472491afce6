package com.ralrofen.common.data.entity

import java.io.Serializable

/** One luxury photo ([path], size [width] x [height]) with the captions ([data]) placed on it. */
data class LuxyCaptionWithPicture(
    var data: MutableList<LuxyCaption> = mutableListOf(),
    var path: String = "",
    var width: Int = 0,
    var height: Int = 0,
    /** The signed-in user posted it. */
    var isFromMe: Boolean = false,
) : Serializable {
    /** A picture whose captions may be missing (null = none yet). */
    constructor(data: MutableList<LuxyCaption>?, path: String) : this(data ?: mutableListOf(), path, 0, 0, false)
}

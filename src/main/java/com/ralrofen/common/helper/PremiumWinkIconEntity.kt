package com.ralrofen.common.helper

import java.io.Serializable

/** A premium (animated) wink: preview image [url], its Lottie animation [lottieUrl]. */
data class PremiumWinkIconEntity(
    var id: String = "",
    var name: String = "",
    var url: String = "",
    var displayName: String = "",
    var lottieUrl: String = "",
    var displayed: Boolean = true,
) : Serializable

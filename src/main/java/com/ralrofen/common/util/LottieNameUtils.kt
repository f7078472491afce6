package com.ralrofen.common.util

/** Lottie animations shipped in the app's assets (empty lists and pages). */
object LottieNameUtils {
    const val EMPTY_LIKE = "lottie/empty_like.json"
    const val EMPTY_MATCH = "lottie/empty_match.json"
    const val EMPTY_EYE = "lottie/empty_eye.json"
    const val EMPTY_PHOTOS = "lottie/empty_photos.json"
    const val EMPTY_CHAT = "lottie/empty_chat.json"
}

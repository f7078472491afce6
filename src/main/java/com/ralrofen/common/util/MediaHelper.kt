package com.ralrofen.common.util

import com.ralrofen.common.router.go

/** Opens the media editors. */
object MediaHelper {

    /**
     * Opens the crop screen for the photo at [path]; the cropped photo comes back as [event]
     * (the crop screen posts ClipPhotoEvent), whether or not it is for a moment ([toMoment]).
     */
    @Suppress("UNUSED_PARAMETER")
    fun photoClip(path: String, event: Class<*>, toMoment: Boolean = false) {
        go("/common/clip_photo", param = { withString("image_path", path) })
    }
}

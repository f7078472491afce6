package com.ralrofen.moment.ui.add

import com.ralrofen.common.event.ClipPhotoEvent
import com.ralrofen.common.util.MediaHelper

/** Opens the crop screen for the photo at this path; the crop comes back as ClipPhotoEvent. [from] names the opener. */
@Suppress("UNUSED_PARAMETER")
internal fun String.goClipPhoto(from: String) = MediaHelper.photoClip(this, ClipPhotoEvent::class.java, toMoment = true)

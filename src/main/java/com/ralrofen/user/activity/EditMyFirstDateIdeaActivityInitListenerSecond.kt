package com.ralrofen.user.activity

import kotlin.jvm.internal.Lambda

/**
 * Callback that deletes the video on the held activity.
 */
class EditMyFirstDateIdeaActivityInitListenerSecond(
    private val activity: EditMyFirstDateIdeaActivity,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        activity.deleteVideo()
    }
}

package com.ralrofen.user.activity

/**
 * Callback that deletes the video on the held activity.
 */
class EditMyFirstDateIdeaActivityInitListenerSecond(
    private val activity: EditMyFirstDateIdeaActivity,
) : () -> Unit {
    override fun invoke() {
        activity.deleteVideo()
    }
}

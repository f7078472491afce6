package com.ralrofen.moment.new_moment

/**
 * Action invoked when the user wipes the currently-selected video.
 *
 * Resets the video state held by the activity, removes the cached selection,
 * refreshes the preview pane and recomputes the title-bar action state.
 */
internal class ClearVideoAction(private val activity: AddMomentActivity2) : () -> Unit {
    override fun invoke() {
        activity.videoPath = ""
        activity.videoDuration = 0
        // Emptying the selection keeps it consistent with the blank path and zero duration.
        activity.selectedAssetList.clear()
        activity.videoOrImageShow()
        // Recomputed last, once the video state is fully cleared.
        activity.setRightState()
    }
}

/*
 * Resets the video path and duration and leaves the selection holding only the placeholder at
 * index 0, then refreshes the media views and right state from that reset state.
 */
package com.ralrofen.moment.ui.add

import com.ralrofen.libs.gallery.entity.AssetEntity

internal class ClearSelectionAction(private val activity:AddMomentActivity):()->Unit{
    override fun invoke() {
        activity.videoPath = ""
        activity.videoDuration = 0
        activity.selectedAssetList.clear()
        activity.selectedAssetList.add(0, AssetEntity(activity.photoPlaceHolder))
        activity.videoOrImageShow()
        activity.setRightState()
    }
}

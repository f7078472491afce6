/*
 * On click, calls deletePhotoDialog, with the flag set when item.type equals 1. Its callback
 * removes the item and re-inserts the placeholder at the front if none remains, so the list never
 * ends up without one, then refreshes the list, the media views and the right state.
 */
package com.ralrofen.moment.ui.add

import android.view.View
import com.ralrofen.libs.gallery.entity.AssetEntity

internal class PhotoDeleteClick(private val activity:AddMomentActivity,val item:AssetEntity):(View)->Unit{
    override fun invoke(it: View) {
        activity.deletePhotoDialog(item.type==1){
            activity.selectedAssetList.remove(item)
            // Deleting a real asset when the list was full can leave it without a placeholder;
            // this restores exactly one.
            if(activity.selectedAssetList.firstOrNull { it.path==activity.photoPlaceHolder } == null){
                activity.selectedAssetList.add(0, AssetEntity(activity.photoPlaceHolder))
            }
            activity.updateRecyclerView()
            activity.videoOrImageShow()
            activity.setRightState()
        }
    }
}

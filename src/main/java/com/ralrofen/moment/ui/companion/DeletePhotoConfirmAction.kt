package com.ralrofen.moment.ui.companion

import com.ralrofen.libs.gallery.entity.AssetEntity

class DeletePhotoConfirmAction(
    private val activity: CompanionAddActivity,
    private val item: AssetEntity
) : () -> Unit {
    override fun invoke() {
        // Removes the first entry equal to item; a missing item changes nothing and the refresh
        // still runs.
        activity.selectedAssetList.remove(item)
        // Put the "add photo" placeholder back at the front if it is missing
        if (activity.selectedAssetList.find { it.path == activity.photoPlaceHolder } == null) {
            activity.selectedAssetList.add(0, AssetEntity(activity.photoPlaceHolder))
        }
        activity.updateRecyclerView()
    }
}

/*
 * Opens the editor for the photo at index, stores that index on the activity and dismisses any
 * open preview dialog.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.libs.gallery.entity.AssetEntity

class OpenPhotoEditAction(
    private val activity: CompanionAddActivity,
    private val photoData: List<AssetEntity>,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        activity.jumpEditPhoto(photoData[index].path)
        activity.currentPhotoIndex = index
        activity.previewDialog?.dismiss()
    }
}

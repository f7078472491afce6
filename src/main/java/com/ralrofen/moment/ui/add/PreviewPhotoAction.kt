/*
 * Opens the photo editor for the adapter item at index, records that index as currentPhotoIndex,
 * and dismisses the preview dialog if one exists.
 */
package com.ralrofen.moment.ui.add

import com.ralrofen.libs.gallery.entity.AssetEntity

internal class PreviewPhotoAction(private val activity:AddMomentActivity,private val index:Int):()->Unit{
    override fun invoke() {
        activity.jumpEditPhoto((activity.photoAdapter.data[index] as AssetEntity).path)
        activity.currentPhotoIndex = index
        activity.previewDialog?.dismiss()
    }
}

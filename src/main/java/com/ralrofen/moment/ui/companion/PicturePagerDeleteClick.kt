/*
 * On click, asks the activity for its delete-photo dialog, with a DeletePhotoConfirmAction for
 * this item as the confirm step.
 */
package com.ralrofen.moment.ui.companion

import android.view.View
import com.ralrofen.libs.gallery.entity.AssetEntity

class PicturePagerDeleteClick(
    private val activity: CompanionAddActivity,
    private val item: AssetEntity
) : (View) -> Unit {
    override fun invoke(view: View) {
        activity.deletePhotoDialog(DeletePhotoConfirmAction(activity, item))
    }
}

/*
 * Reuses the gallery's grid and selection but changes two things: how many photos may be picked,
 * and where the picks go. Instead of returning an activity result, the picks are optionally
 * cropped first, then broadcast as one event, and the screen closes.
 */
package com.ralrofen.common.activity.photo

import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.picker.EditPhotoProvider
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.utils.EventBusHelper

/**
 * The gallery for adding profile photos: up to max_selected_size / max_selected_photo photos,
 * cropped one by one when support_edit is set, then posted as a [SelectedMutablePhotoEvent] of
 * photo_type.
 */
@Route(path = "/common/addPhoto")
class AddPhotoActivity : GalleryActivity() {

    /**
     * The first positive value among the four count extras wins. For example, max_selected_size
     * absent (0) and max_selected_photo = 3 gives 3. With none set, support_mutable chooses 9,
     * otherwise 1.
     */
    override fun maxSelected(): Int = listOf("max_selected_size", "max_selected_photo", "maxSelectedPhoto", "max_count")
        .map { intent.getIntExtra(it, 0) }.firstOrNull { it > 0 }
        ?: if (intent.getBooleanExtra("support_mutable", false)) 9 else 1

    override fun onPicked(models: List<GalleryModel>) {
        if (intent.getBooleanExtra("support_edit", false)) {
            // The cropped results replace the picks. Each clip's imagePath becomes both path and
            // truePath (an empty path when it is null), and hasCrop marks them as cropped.
            EditPhotoProvider(this).setImagePath(models).onResult { clips ->
                post(clips.map { GalleryModel(path = it.imagePath ?: "", truePath = it.imagePath, originPath = it.originalPath, hasCrop = true) })
            }.start()
        } else {
            post(models)
        }
    }

    private fun post(photos: List<GalleryModel>) {
        // photo_type takes precedence over photoType; if neither is given the type is 1.
        val photoType = intent.getIntExtra("photo_type", intent.getIntExtra("photoType", 1))
        // open_from is tried first, then add_photo_open_from_key, then an empty string.
        val openFrom = intent.getStringExtra("open_from") ?: intent.getStringExtra("add_photo_open_from_key") ?: ""
        EventBusHelper.post(
            SelectedMutablePhotoEvent(photos, photoType, isUpdatePhoto = intent.getBooleanExtra("is_update_photo", false), openFrom = openFrom)
        )
        finish()
    }
}

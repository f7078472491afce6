/*
 * Opens the gallery picker and hands the chosen photos, as JSON, to UploadPhotoService with type 1
 * and open_from "AddPhotos", then closes.
 */
package com.ralrofen.user.activity

import android.content.Intent
import com.alibaba.android.arouter.facade.annotation.Route
import com.google.gson.Gson
import com.ralrofen.common.activity.photo.GalleryActivity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.extend.int_
import com.ralrofen.user.service.UploadPhotoService

/** Picks photos for the public album (as many as it has room for, 4 at most) and uploads them. */
@Route(path = "/user/AddPhotosActivity")
open class AddPhotosActivity : GalleryActivity() {

    /**
     * The room left is the configured album size minus the photos already on the profile, clamped
     * to 1..4. For example, a size of 6 with 4 photos gives 2, and 6 or more photos still give 1.
     */
    override fun maxSelected(): Int =
        (int_(com.ralrofen.common.R.integer.private_album_num) - (UserManager.getInstance().user?.photos?.size ?: 0)).coerceIn(1, 4)

    override fun onPicked(models: List<GalleryModel>) {
        startService(Intent(this, UploadPhotoService::class.java).putExtra("photoList", Gson().toJson(models))
            .putExtra("type", 1).putExtra("open_from", "AddPhotos"))
        finish()
    }
}

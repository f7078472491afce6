package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.activity.photo.GalleryActivity
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.utils.EventBusHelper

/** Picks up to max_selected_size photos (4 by default) and posts them as a [SelectedMutablePhotoEvent] of "photoType". */
@Route(path = "/user/selectPhoto")
class SelectPhotoActivity : GalleryActivity() {

    override fun maxSelected(): Int = intent.getIntExtra("max_selected_size", 4)

    override fun onPicked(models: List<GalleryModel>) {
        EventBusHelper.post(SelectedMutablePhotoEvent(models, intent.getIntExtra("photoType", 1)))
        finish()
    }
}

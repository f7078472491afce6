package com.ralrofen.common.activity.photo

import com.alibaba.android.arouter.facade.annotation.Route

/** Crops the photo at edit_photo_url (a file or address); the crop is posted as a ClipPhotoEvent. */
@Route(path = "/common/editPhoto")
class EditPhotoActivity : ClipPhotoActivity() {
    override fun sourcePath(): String? = intent.getStringExtra("edit_photo_url")
}

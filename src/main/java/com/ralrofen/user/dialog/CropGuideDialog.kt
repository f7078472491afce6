package com.ralrofen.user.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import com.ralrofen.user.R

/** Shown once when photo cropping becomes available: how to crop a photo. */
class CropGuideDialog(context: Context) : Dialog(context) {
    init {
        setContentView(R.layout.dialog_crop_guide)
        findViewById<View>(R.id.tv_crop_guide_ok).setOnClickListener { dismiss() }
    }
}

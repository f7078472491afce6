package com.ralrofen.common.picker

import android.content.Context
import androidx.lifecycle.LifecycleOwner

/**
 * Entry to the pickers: MediaPicker.with(context, owner).byEdit() edits photos,
 * byChoosePhoto() picks photos from the gallery; then onResult { } and start().
 */
class MediaPicker private constructor(private val context: Context) {
    companion object {
        @JvmStatic
        fun with(context: Context, owner: LifecycleOwner? = null): MediaPicker = MediaPicker(context)
    }

    fun byEdit(): EditPhotoProvider = EditPhotoProvider(context)

    fun byChoosePhoto(): ChooseMediaProvider = ChooseMediaProvider(context, 1)
}

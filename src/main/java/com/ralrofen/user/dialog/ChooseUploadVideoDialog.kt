package com.ralrofen.user.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.ralrofen.user.R

/** Asks where a profile video comes from: the gallery ([onAlbum]) or the camera ([onRecord]). */
class ChooseUploadVideoDialog(
    private val context: Context,
    private val onAlbum: () -> Unit,
    private val onRecord: () -> Unit,
) {
    fun show() {
        AlertDialog.Builder(context)
            .setItems(arrayOf(context.getString(R.string.label_choose_video_album), context.getString(R.string.label_choose_video_record))) { _, which ->
                if (which == 0) onAlbum() else onRecord()
            }
            .show()
    }
}

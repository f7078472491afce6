package com.ralrofen.common.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.ralrofen.common.R

/** Offers ready-made first messages; [choose] gets the index and the phrase picked (null on cancel). */
class IceBrokenChooseContentDialog(
    private val context: Context,
    private val choose: (Int, String?) -> Unit
) {
    fun show() {
        val phrases = context.resources.getStringArray(R.array.ice_break_phrases)
        AlertDialog.Builder(context)
            .setTitle(R.string.ice_break_title)
            .setItems(phrases) { _, which -> choose(which, phrases[which]) }
            .setNegativeButton(R.string.label_cancel) { _, _ -> choose(-1, null) }
            .show()
    }
}

package com.ralrofen.setting.dialog

import android.content.Context
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.libs.extend.click
import com.ralrofen.setting.R

/**
 * Asks whether to disable ([onDisable]) or delete ([onDelete]) the account; either choice closes
 * the sheet first.
 */
class DeleteAccountBottomDialog(
    context: Context,
    private val onDisable: () -> Unit,
    private val onDelete: () -> Unit
) : BottomSheetDialog(context, R.style.MoreDialog_Sheet) {

    init {
        setContentView(R.layout.dialog_delete_account_bottom)
        findViewById<View>(R.id.tvDisableInstead)?.click {
            dismiss()
            onDisable()
        }
        findViewById<View>(R.id.tvDeleteInstead)?.click {
            dismiss()
            onDelete()
        }
    }
}

package com.ralrofen.common.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.ralrofen.common.R
import com.ralrofen.libs.extend.string

/**
 * Asks whether to reactivate a disabled account; onReactivate runs on confirm. The action (it holds
 * the sign-in's credentials) does not survive a recreation (rotation, process restore): a dialog the
 * system recreates without it closes itself, and signing in again shows it anew.
 */
class ReactiveDialog(private val onReactivate: (() -> Unit)? = null) : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (onReactivate == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        CustomAlertDialog(
            requireContext(),
            title = R.string.reactive_dialog_title.string(),
            content = R.string.reactive_dialog_content.string(),
            rightText = R.string.reactive_dialog_confirm.string(),
            leftText = R.string.label_cancel.string(),
            leftBtnColor = R.color.color_666666,
            rightBtnColor = R.color.text_theme,
            isContentAllCaps = false,
            rightAction = onReactivate
        )

    fun show(manager: FragmentManager) {
        show(manager, TAG)
    }

    companion object {
        private const val TAG = "ReactiveDialog"
    }
}

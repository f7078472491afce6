/*
 * A callback that shows the microphone permission dialog using the fragment's context.
 */
package com.ralrofen.message.fragment

import com.ralrofen.common.dialog.PermissionDialog

class MicrophoneDialogAction(
    private val fragment: ChatFragment
) : () -> Unit {
    override fun invoke() {
        PermissionDialog.showMicrophoneDialog(fragment.requireContext())
    }
}

/*
 * Decides what tapping the private note does: a blocked user is first unblocked through the
 * fragment, otherwise the note editor opens and sends its saved text back to the fragment.
 */
package com.ralrofen.profile.fragment

import com.ralrofen.common.dialog.EditPrivateNotesDialog

/**
 * 点击了私密备注
 */
class EditNoteOrUnblockAction(private val fragment: ProfileFragment) : () -> Unit {
    override fun invoke() {
        //已屏蔽时先解除屏蔽，否则直接编辑私密备注
        if (fragment.userEntity?.isBlocked == true) {
            fragment.unblockFormPrivateNote()
        }else{
            EditPrivateNotesDialog(
                context = fragment.requireContext(),
                cutterNote = fragment.userEntity?.note ?: "",
                noteDate = fragment.userEntity?.noteDate ?: "",
                actionDismiss = UserAdapterNoteSaveHandler(fragment)
            ).show()
        }
    }
}

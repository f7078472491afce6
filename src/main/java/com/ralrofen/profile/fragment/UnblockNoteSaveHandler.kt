/*
 * Saves the note typed into the editor that opens after an unblock by handing it to the fragment.
 */
package com.ralrofen.profile.fragment

/**
 * 解除屏蔽后私密备注保存回调
 */
class UnblockNoteSaveHandler(private val fragment: ProfileFragment) :  (String) -> Unit {
    override fun invoke(notes: String) {
        fragment.saveNote(notes)
    }
}

/*
 * Passes the note saved in the private note editor to the fragment, which stores it.
 */
package com.ralrofen.profile.fragment

/**
 * 私密备注保存回调
 */
class UserAdapterNoteSaveHandler(private val fragment: ProfileFragment) : (String) -> Unit {
    override fun invoke(notes: String) {
        fragment.saveNote(notes)
    }
}

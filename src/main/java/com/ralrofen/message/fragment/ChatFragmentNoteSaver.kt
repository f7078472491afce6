/*
 * Adapts the fragment's note saving to a (String) -> Unit callback and passes the text on
 * unchanged.
 */
package com.ralrofen.message.fragment

class ChatFragmentNoteSaver(
    private val fragment: ChatFragment
) : (String) -> Unit {
    override fun invoke(noteContent: String) {
        fragment.saveNote(noteContent)
    }
}

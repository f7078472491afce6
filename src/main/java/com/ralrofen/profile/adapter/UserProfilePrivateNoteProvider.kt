/*
 * Binds the profile row that shows a private-note tip with the user's name in upper case and,
 * under it, the user's note text, and sends taps on the row to the callback given to setItemClick.
 * The user is read from the hosting adapter, which must be a UserProfileBaseAdapter or the cast
 * throws. notifyPrivateNote finds the data entry equal to "37" and asks for a partial rebind
 * tagged with NOTIFY_PRIVATE_NOTE_KEY. The payload overload of convert then refreshes only the
 * note text and its visibility.
 */
package com.ralrofen.profile.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R
import java.util.Locale

class UserProfilePrivateNoteProvider : BaseItemProvider<Any>() {
    /**
     * Same literal as the data entry notifyPrivateNote searches for.
     */
    override val itemViewType: Int get() {
        return "37".toInt()
    }

    override val layoutId: Int get() {
        return R.layout.item_profile_private_note
    }

    /**
     * Stays null until setItemClick is called, so taps before that do nothing.
     */
    private var onItemClick: (() -> Unit)? = null

    fun setItemClick(onAddItemClick: (() -> Unit)){
        this.onItemClick = onAddItemClick
    }

    override fun convert(helper: BaseViewHolder, item: Any) {
        val user = (getAdapter() as UserProfileBaseAdapter).user
        val privateNoteTextView = helper.getView<TextView>(R.id.tv_private_note)
        val noteCountTextView = helper.getView<TextView>(R.id.tv_note_count)
        // Locale.ROOT keeps the upper-casing the same on every device locale, so a name with "i"
        // does not turn into a dotted capital under a Turkish locale.
        privateNoteTextView.text = string(com.ralrofen.common.R.string.private_notes_profile_tips, user.username.uppercase(Locale.ROOT))
        helper.itemView.click {
            onItemClick?.invoke()
        }
        noteCountTextView.text = user.note.replaceBlankLeaveOne(" ")
        // Only an empty note hides the count; a note made only of spaces is not empty, so it stays
        // visible.
        noteCountTextView.visible(user.note.isNotEmpty())
    }

    override fun convert(helper: BaseViewHolder, item: Any, payloads: List<Any>) {
        super.convert(helper, item, payloads)
        // Only the first payload is compared, so a batch whose first payload is anything else
        // leaves the note untouched here.
        if(payloads.isNotEmpty() && payloads[0] == NOTIFY_PRIVATE_NOTE_KEY){
            val user = (getAdapter() as UserProfileBaseAdapter).user
            val noteCountTextView = helper.getView<TextView>(R.id.tv_note_count)
            noteCountTextView.text = user.note.replaceBlankLeaveOne(" ")
            noteCountTextView.visible(user.note.isNotEmpty())
        }
    }

    fun notifyPrivateNote(){
        getAdapter()?.let {
            // index is -1 when no private note item is present
            val index = it.data.indexOfFirst { item -> item == "37" }
            it.notifyItemChanged(index, NOTIFY_PRIVATE_NOTE_KEY)
        }
    }

    companion object{
        const val NOTIFY_PRIVATE_NOTE_KEY = "TYPE_PRIVATE_NOTE"
    }

}

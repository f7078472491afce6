/*
 * Builds long-press popup menus for chat messages from inflated layouts, showing only the entries
 * flagged true and wiring each tap to close the menu before forwarding. The one lazily created
 * instance holds at most one PopupWindow at a time. show closes any previous window before opening
 * the next, and its dismiss listener clears the field only while it still holds that window.
 */
package com.ralrofen.message.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.msgenum.MessageReactionTypeIdEnum

/** One reaction offered in the menu of a chat message (a MessageReactionTypeIdEnum value). */
data class CustomReactionOptionInfo(val id: Int)

/**
 * The menu of a one-to-one chat message (long press): copy / unsend, or the partner's message's
 * reactions with copy / reply. One menu at a time; a tap on an entry closes it.
 */
class ChatPopUtils private constructor() {

    companion object {
        private val sInstance by lazy { ChatPopUtils() }

        @JvmStatic
        fun getInstance(): ChatPopUtils = sInstance
    }

    private var popup: PopupWindow? = null

    /** Copy ([R.id.copy]) and unsend ([R.id.recall]) of a message. */
    fun showCopyOrRecall(
        clickView: View,
        rvChat: RecyclerView,
        heightLayout: View,
        showCopy: Boolean,
        showReCall: Boolean,
        click: (View) -> Unit,
    ) {
        // With both flags false, nothing opens, so an empty menu never appears.
        if (!showCopy && !showReCall) return
        // For example, showCopy true and showReCall false leaves only the copy entry visible.
        val root = menu(clickView, mapOf(R.id.copy to showCopy, R.id.recall to showReCall), click)
        show(root, clickView)
    }

    /** Reactions above copy ([R.id.ll_copy]), unsend ([R.id.ll_unsent]) and reply ([R.id.ll_reply]). */
    fun showReaction(
        clickView: View,
        rvChat: RecyclerView,
        heightLayout: View,
        showCopy: Boolean,
        showReCall: Boolean,
        showReply: Boolean,
        emojiClick: (CustomReactionOptionInfo) -> Unit,
        click: (View) -> Unit,
    ) {
        val root = LayoutInflater.from(clickView.context).inflate(R.layout.chat_pop_reactions, null as ViewGroup?) as LinearLayout
        mapOf(
            R.id.tvReactionLove to MessageReactionTypeIdEnum.LOVE, R.id.tvReactionKiss to MessageReactionTypeIdEnum.KISS,
            R.id.tvReactionNice to MessageReactionTypeIdEnum.NICE,
        ).forEach { (id, reaction) ->
            root.findViewById<View>(id).setOnClickListener {
                // The menu closes before the callback, so a menu the callback opens stays open.
                dismiss()
                emojiClick(CustomReactionOptionInfo(reaction.value))
            }
        }
        // The copy, unsend and reply entries are appended below the reactions in the same popup.
        root.addView(menu(clickView, mapOf(R.id.ll_copy to showCopy, R.id.ll_unsent to showReCall, R.id.ll_reply to showReply), click))
        show(root, clickView)
    }

    fun dismiss() {
        popup?.dismiss()
        popup = null
    }

    private fun menu(anchor: View, shown: Map<Int, Boolean>, click: (View) -> Unit): View {
        val root = LayoutInflater.from(anchor.context).inflate(R.layout.popup_chat_room_message_menu, null as ViewGroup?) as LinearLayout
        for (i in 0 until root.childCount) {
            val item = root.getChildAt(i)
            // A child whose id is missing from the map counts as false and is hidden. In
            // showReaction, this hides R.id.copy and R.id.recall.
            item.visible(shown[item.id] == true)
            item.setOnClickListener {
                dismiss()
                click(it)
            }
        }
        return root
    }

    private fun show(root: View, anchor: View) {
        // Closing the previous window first keeps a single menu on screen.
        dismiss()
        popup = PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            isOutsideTouchable = true
            // The identity check stops a late dismissal of an older window from clearing the newer
            // one.
            setOnDismissListener { if (popup === this) popup = null }
            showAsDropDown(anchor)
        }
    }
}

package com.ralrofen.message.fragment

import android.view.View
import android.widget.TextView
import androidx.fragment.app.viewModels
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.viewmodel.MessageUsersViewModel

/**
 * The conversation page of the Messages tab: my conversations ([ConversationFragment]) with a
 * switch between all of them and only those with unread messages. The list page reads the stored
 * conversations through [conversationViewModel], which follows the switch.
 */
class ConversationAndUnreadMessageFragment : BaseFragment() {

    val conversationViewModel by viewModels<MessageUsersViewModel>()

    private val llFilter by bind<View>(R.id.llConversationFilter)
    private val tvAll by bind<TextView>(R.id.tvConversationAll)
    private val tvUnread by bind<TextView>(R.id.tvConversationUnread)

    private val conversationFragment = ConversationFragment()
    private var allEmpty = false

    override fun getLayoutResId(): Int = R.layout.fragment_conversation_and_unread

    override fun initView(root: View) {
        if (childFragmentManager.findFragmentById(R.id.flConversation) == null) {
            childFragmentManager.beginTransaction().replace(R.id.flConversation, conversationFragment).commitNow()
        }
        conversationFragment.allEmptyCallbackCallback { empty ->
            allEmpty = empty
            updateFilter()
        }
        tvAll.click { conversationViewModel.showUnreadOnly.value = false }
        tvUnread.click { conversationViewModel.showUnreadOnly.value = true }
        root.findViewById<View>(R.id.ivConversationSearch).click { conversationFragment.searchEntranceClick() }
        conversationViewModel.showUnreadOnly.observe(viewLifecycleOwner) { updateFilter() }
        conversationViewModel.unreadUsersList.observe(viewLifecycleOwner) { updateUnreadCount(it.size) }
    }

    /** Taps on the "approved members can chat" tip of the list. */
    fun approvedMembersCanChatCallback(callback: () -> Unit) {
        conversationFragment.approvedMembersCanChatCallback(callback)
    }

    /** The list was reloaded from the server: the unread count is counted again. */
    fun refreshEvent() {
        conversationViewModel.getAllChatUsers { list -> updateUnreadCount(list.count { it.newMessageCnt > 0 }) }
    }

    private fun updateUnreadCount(count: Int) {
        if (view == null) return
        tvUnread.text = if (count > 0) "${string(R.string.msg2_label_unread)} ($count)" else string(R.string.msg2_label_unread)
    }

    private fun updateFilter() {
        if (view == null) return
        val unreadOnly = conversationViewModel.showUnreadOnly.value == true
        // With no conversation at all there is nothing to filter, unless the unread filter is on
        // (then the way back to all conversations stays).
        llFilter.visible(!allEmpty || unreadOnly)
        tvAll.setTextColor(color(if (unreadOnly) com.ralrofen.common.R.color.text_sub_theme else com.ralrofen.common.R.color.text_theme))
        tvUnread.setTextColor(color(if (unreadOnly) com.ralrofen.common.R.color.text_theme else com.ralrofen.common.R.color.text_sub_theme))
    }
}

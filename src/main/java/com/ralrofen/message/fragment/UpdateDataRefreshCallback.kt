/*
 * Merges stored sent status into freshly fetched chat users. It then passes them to the view
 * model's pull-to-refresh, with a load-more check as the callback, and finally asks the parent
 * container to refresh.
 */
package com.ralrofen.message.fragment

import com.ralrofen.message.db.MessageUsers
import com.ralrofen.message.db.MessageUtil
import com.ralrofen.message.entity.ChatUsersListEntity

private class UpdateDataRefreshCallback(
  private val chatUsers: List<ChatUsersListEntity>,
  private val fragment: ConversationFragment,
) : (List<MessageUsers>) -> Unit {
  override fun invoke(messages: List<MessageUsers>) {
    for (data1 in messages) {
      for (data2 in chatUsers) {
        // Status 1 from any stored row with the same userId is copied, and no other stored value
        // overwrites the fetched one.
        if (data1.userId == data2.userId && data1.sentMessageStatus == 1) {
          data2.sentMessageStatus = 1
        }
      }
    }
    fragment.messageUsersViewModel.pullToRefresh(
      MessageUtil.chatUserToMessageUser(chatUsers),
      UpdateDataPullCallback(fragment)
    )
    // The parent is cast directly, so this fragment must sit inside
    // ConversationAndUnreadMessageFragment whenever it has a parent.
    if (fragment.parentFragment != null) {
      (fragment.parentFragment as ConversationAndUnreadMessageFragment).refreshEvent()
    }
  }
}

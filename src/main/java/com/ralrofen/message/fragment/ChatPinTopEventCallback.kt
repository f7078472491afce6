/*
 * Finds the conversation whose user matches a pin-top event and updates its top time through the
 * fragment's view model.
 */
package com.ralrofen.message.fragment

import com.ralrofen.common.event.ChatPinTopEvent
import com.ralrofen.message.db.MessageUsers

private class ChatPinTopEventCallback(
  private val event: ChatPinTopEvent,
  private val fragment: ConversationFragment,
) : (List<MessageUsers>) -> Unit {
  override fun invoke(list: List<MessageUsers>) {
    for (item in list) {
      if (item.userId == event.userId) {
        // Pinning stores whole epoch seconds (5999 ms gives 5); unpinning stores 0.
        val top = if(event.pinTop) System.currentTimeMillis() / 1000 else 0L
        fragment.messageUsersViewModel.updateTopTime(event.userId, top)
        break
      }
    }
  }
}

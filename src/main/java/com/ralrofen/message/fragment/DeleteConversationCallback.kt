/*
 * Handles the result of a conversation delete request. On success it requests fresh badges and
 * removes the conversation for this user id. A toast for success or failure shows only while the
 * fragment is resumed.
 */
package com.ralrofen.message.fragment

import androidx.lifecycle.Lifecycle
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.string
import com.ralrofen.message.db.MessageUsers

private class DeleteConversationCallback(
  private val profId: String,
  private val fragment: ConversationFragment,
) : (BooleanEntity) -> Unit {
  override fun invoke(it: BooleanEntity) {
    if (it.result) {
      // Only userId is set on the object passed to deleteMessageUsers.
      val conversation = MessageUsers().apply {
        userId = profId.toString()
      }
      BadgeManager.instance.requestNewBadges()
      fragment.messageUsersViewModel.deleteMessageUsers(conversation)
      // While the fragment is paused or stopped, no toast is shown for either outcome.
      if (fragment.lifecycle.currentState == Lifecycle.State.RESUMED) {
        ToastUtils.textToast(string(R.string.conversation_deleted_success), level = ToastUtils.TOAST_LEVEL_SUCCESS)
      }
    } else {
      if (fragment.lifecycle.currentState == Lifecycle.State.RESUMED) {
        ToastUtils.textToast(string(R.string.conversation_deleted_failed), level = ToastUtils.TOAST_LEVEL_FAIL)
      }
    }
  }
}

/*
 * Builds and shows the wink dialog for the conversation's user. It passes three callbacks that
 * route each sending choice back through the same helper.
 */
package com.ralrofen.message.fragment.merge

import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.dialog.WinkDialog

class OpenWinkDialogAction(private val helper: ConversationAdapterHelper) : () -> Unit {

    override fun invoke() {
        // The dialog gets a new ListUserEntity that holds only userId, username and avatar.
        WinkDialog(
            helper.context, ListUserEntity(userId = helper.userEntity.userId, username = helper.userEntity.username, avatar = helper.userEntity.avatar),
            SendWinkAction(helper), helper.chatMerge.getFragment().childFragmentManager, helper.lifecycleOwner.lifecycle,
            SendWinkTopicMsgAction(helper),
            SendGreetingCardAction(helper)
        ).show()
    }
}

package com.ralrofen.message.fragment.merge

import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.dialog.WinkDialog

class OpenWinkDialogAction(private val helper: ConversationAdapterHelper) : () -> Unit {

    override fun invoke() {
        // extraUserData is cast, so a null or non-ListUserEntity value throws before the dialog
        // opens.
        WinkDialog(
            helper.context, helper.extraUserData as ListUserEntity,
            SendWinkAction(helper), helper.chatMerge.getFragment().childFragmentManager, helper.lifecycleOwner.lifecycle,
            SendWinkTopicMsgAction(helper),
            SendGreetingCardAction(helper)
        ).show()
    }
}

package com.ralrofen.message.fragment.merge

/**
 * Keeps the helper so the call starts through its chatMerge only when invoked.
 */
class StartTrtcCallAction(private val helper: ConversationAdapterHelper) : () -> Unit {
    override fun invoke() {
        helper.chatMerge.startTRTCCall()
    }
}

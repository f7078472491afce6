/*
 * Passes the chosen wink type straight to the helper's sendWink.
 */
package com.ralrofen.message.fragment.merge

class SendWinkAction(private val helper: ConversationAdapterHelper) : (String) -> Unit {
    override fun invoke(winkType: String) {
        helper.sendWink(winkType)
    }

}

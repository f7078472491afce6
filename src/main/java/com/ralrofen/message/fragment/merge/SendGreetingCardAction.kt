/*
 * Three-string callback that hands the attachment id, card id and message unchanged to the
 * helper's HTTP greeting-card send.
 */
package com.ralrofen.message.fragment.merge

class SendGreetingCardAction(private val helper: ConversationAdapterHelper) : (String, String, String) -> Unit {

    override fun invoke(attachID: String, cardId: String, message: String) {
        helper.sendGreetingCardByHttp( attachID, cardId, message)
    }
}

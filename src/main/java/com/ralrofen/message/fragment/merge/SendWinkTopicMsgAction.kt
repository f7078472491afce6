/*
 * Forwards the wink message, room id and room name unchanged to the helper's HTTP topic-message
 * send.
 */
package com.ralrofen.message.fragment.merge

class SendWinkTopicMsgAction(private val helper: ConversationAdapterHelper) : (String, String, String) -> Unit {
    override fun invoke(winkMsg: String, roomId: String, roomName: String) {
        helper.sendTopicMsgByHttp(winkMsg, roomId, roomName)
    }

}

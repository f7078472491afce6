package com.ralrofen.common.wink

/** What the wink pages report to the dialog that hosts them (see WinkDialog). */
interface PremiumNormanWinkInterface {
    fun onSendWink(id: String)
    fun onSendInviteSuccess(winkMsg: String, roomId: String, roomName: String)
    fun goToSendCard(page: Int)
    fun cancelSendWink()
    fun sendPremiumWink(ret: Boolean)
}

/** What the greeting card page reports to the dialog that hosts it. */
interface GreetingCardInterface {
    fun cancelSendGreetingCard()
    fun sendGreetingCardSuccess(attachID: String, cardId: String, message: String)
}

/** The card pages' edits, reported to GreetingCardFragment. */
interface RomanticCardListener {
    fun onRomanticCardContentChanged(cardContent: String)
    fun romanticCardAttachID(cardPhoto: String)
}

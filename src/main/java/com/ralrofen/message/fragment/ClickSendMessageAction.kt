package com.ralrofen.message.fragment

/**
 * Callback with no body; invoking it has no effect.
 */
internal object ClickSendMessageAction : () -> Unit {
    override fun invoke() {

    }
}

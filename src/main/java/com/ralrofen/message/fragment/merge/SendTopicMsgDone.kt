package com.ralrofen.message.fragment.merge

/**
 * Completion callback that does nothing once the topic message send finishes.
 */
internal object SendTopicMsgDone : () -> Unit {
    override fun invoke() = Unit
}

/*
 * Recall confirm action: unsends the message id held in the Ref when tapped.
 */
package com.ralrofen.message.fragment

import kotlin.jvm.internal.Ref

internal class CreateAdapterRecallConfirmAction(
    private val fragment: ChatRoomCommonFragment,
    private val messageId: Ref.ObjectRef<String>
) : () -> Unit {
    override fun invoke() {
        fragment.unsendMessage(messageId.element)
    }
}

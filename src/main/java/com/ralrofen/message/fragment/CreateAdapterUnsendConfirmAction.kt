/*
 * Unsend confirm action: passes the Ref's current message id to unsendMessage when tapped.
 */
package com.ralrofen.message.fragment

import kotlin.jvm.internal.Ref

internal class CreateAdapterUnsendConfirmAction(
    private val fragment: ChatRoomCommonFragment,
    private val messageId: Ref.ObjectRef<String>
) : () -> Unit {
    override fun invoke() {
        fragment.unsendMessage(messageId.element)
    }
}

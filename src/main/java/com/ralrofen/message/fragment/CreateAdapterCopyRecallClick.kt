/*
 * Handles taps on a message's copy and recall popup items. Copy puts the message text on the
 * clipboard. Recall opens a confirmation dialog whose confirm button unsends the message through
 * the fragment and whose cancel button does nothing. Values are read from the Ref holders when a
 * tap happens, not when the handler is built.
 */
package com.ralrofen.message.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import kotlin.jvm.internal.Ref

internal class CreateAdapterCopyRecallClick(
    private val fragment: ChatRoomCommonFragment,
    private val content: Ref.ObjectRef<String>,
    private val messageId: Ref.ObjectRef<String>,
) : (View) -> Unit {
    override fun invoke(v: View) {
        // Ids other than copy and recall are ignored; requireContext throws if the fragment is
        // detached.
        when (v.id) {
            R.id.copy -> {
                fragment
                    .requireContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE)
                    .let { it as ClipboardManager }
                    .let {
                        it.setPrimaryClip(
                            ClipData.newPlainText(
                                "copy message",
                                content.element
                            )
                        )
                    }
            }
            R.id.recall -> {
                CustomAlertDialog(
                    fragment.requireContext(),
                    content = string(R.string.chat_unsend_tips),
                    leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
                    rightText = "UNSEND",
                    leftAction = CreateAdapterRecallCancelAction,
                    rightAction = CreateAdapterRecallConfirmAction(
                        fragment,
                        messageId
                    )
                ).show()
            }
        }
    }
}

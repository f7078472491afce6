/*
 * Handles taps on a chat room message menu, routing by view id to copy, unsend or reply. The Ref
 * holders are read at tap time, so they carry whatever was last assigned to them. Unsend asks for
 * confirmation first, and only its confirm button calls the fragment. Reply logs an analytics
 * event and hands the message's text, id, msgFromUser, anonymous name and image URL to the
 * fragment.
 */
package com.ralrofen.message.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import kotlin.jvm.internal.Ref

internal class CreateAdapterMessageMenuClick(
    private val fragment: ChatRoomCommonFragment,
    private val content: Ref.ObjectRef<String>,
    private val messageId: Ref.ObjectRef<String>,
    private val msgFromUser: Ref.ObjectRef<String>,
    private val msgReplyToAnonymousName: Ref.ObjectRef<String>,
    private val imageUrl: Ref.ObjectRef<String>,
) : (View) -> Unit {
    override fun invoke(v: View) {
        // Ids outside these three are ignored.
        when (v.id) {
            // Copies the text as a plain-text clip labeled copy message, replacing the current
            // clipboard content.
            R.id.ll_copy -> {
                fragment
                    .requireContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE)
                    .let {
                        it as ClipboardManager
                    }
                    .let {
                        it.setPrimaryClip(
                            ClipData.newPlainText(
                                "copy message",
                                content.element
                            )
                        )
                    }
            }
            R.id.ll_unsent -> {
                CustomAlertDialog(
                    fragment.requireContext(),
                    content = string(R.string.chat_unsend_tips),
                    leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
                    rightText = "UNSEND",
                    leftAction = CreateAdapterUnsendCancelAction,
                    rightAction = CreateAdapterUnsendConfirmAction(
                        fragment,
                        messageId
                    )
                ).show()
            }
            R.id.ll_reply -> {
                AnalysisHelper.logEvent("MESSAGE_CHAT_ROOM_REPLY_CLICK")
                // Argument order matters: text, message id, msgFromUser, anonymous name, image
                // URL.
                fragment.sendReplyMessage(
                    content.element,
                    messageId.element,
                    msgFromUser.element,
                    msgReplyToAnonymousName.element,
                    imageUrl.element
                )
            }
        }
    }
}

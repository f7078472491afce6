/*
 * Shows a bottom sheet for typing a new comment or a reply. When a parent comment is given, the
 * input gets a prefix made from the parent's username in upper case. The post button is enabled
 * only when the text has something besides that prefix and whitespace. Tapping post tells the
 * callback whether the text still contains the prefix, passes it the input's realText, and then
 * closes the sheet.
 */
package com.ralrofen.moment.tiktok_video.dialog

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.TimeLineCommentEntity
import com.ralrofen.common.widget.PrefixEditText
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.showInputMethod
import com.ralrofen.moment.R.id
import com.ralrofen.moment.R.layout
import java.util.Locale

class TiktokCommentContentDialog(
    context: Context,
    private val parentComment: TimeLineCommentEntity?,
    private val postCommentCallback: (isReply: Boolean, content: String) -> Unit
) : BottomSheetDialog(context, R.style.MoreDialog_Sheet) {

    private val etComment by bind<PrefixEditText>(id.et_comment)

    private val tvPost by bind<TextView>(id.tv_post)

    /**
     * Without a parent this is empty. For example, a username "abc" gives "@ ABC", and Locale.ROOT
     * keeps the case change the same on every device locale.
     */
    private val replyBlock: String
        get() {
            return parentComment?.let {
                "@ ${parentComment.username.uppercase(Locale.ROOT)}"
            } ?: let {
                return ""
            }
        }

    init {
        setContentView(layout.dialog_comment_edit)

        behavior.apply {
            // With isHideable off, dragging the sheet down cannot move it into the hidden state.
            isHideable = false
        }

        window?.apply {
            setDimAmount(0.2f)
            // ADJUST_RESIZE shrinks the window when the keyboard opens, so the input stays visible
            // above it.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        parentComment?.let {
            // The trailing space separates the prefix from the typed text, which is why checkPost
            // and the reply check trim before comparing with replyBlock.
            etComment.setPrefix("${replyBlock} ")
        }

        etComment.requestFocus()

        etComment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                checkPost(s.toString())
            }

        })

        etComment.showInputMethod()

        tvPost.click {
            val str = etComment.text?.trim().toString()

            // isReply is always false without a parent. With a parent it is true only while the
            // trimmed text still contains replyBlock.
            val isReply: Boolean = if (parentComment != null)
                str.trim().toString().contains(replyBlock)
            else false

            // str is used only for the reply check. The callback receives etComment.realText, not
            // the trimmed string.
            postCommentCallback.invoke(isReply, etComment.realText)
            dismiss()
        }
    }

    /**
     * This runs after every edit. For example, with parent "abc", the text "@ ABC " trims to "@
     * ABC", which equals replyBlock, so the button is disabled.
     */
    private fun checkPost(content: String) {
        if (parentComment != null) {
            tvPost.isEnabled =
                !(content.trim().toString() == replyBlock
                        || content.trim().toString().isEmpty())
        } else {
            tvPost.isEnabled = content.trim().toString().isNotEmpty()
        }
    }


}

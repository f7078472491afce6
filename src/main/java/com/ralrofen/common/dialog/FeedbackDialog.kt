package com.ralrofen.common.dialog

import android.content.Context
import com.ralrofen.common.R
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.string

/**
 * Asks the user to tell the team what they think; the positive button opens the feedback page.
 */
class FeedbackDialog(context: Context) : CustomAlertDialog2(context, {
    title = string(R.string.feedback_dialog_title)
    content = string(R.string.feedback_dialog_content)
    positiveButton = ActionButton(string(R.string.feedback_dialog_go), click = { go("/setting/feedback") })
    negativeButton = ActionButton(string(R.string.feedback_dialog_later))
})

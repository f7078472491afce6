package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context

/** Asks before leaving an unsent comment: [leave] runs on LEAVE (the dialog of [CustomAlertDialog.getCommentTipsDialog]). */
fun LeaveCommentDialog(context: Context, leave: () -> Unit): Dialog = CustomAlertDialog.getCommentTipsDialog(context, leave)

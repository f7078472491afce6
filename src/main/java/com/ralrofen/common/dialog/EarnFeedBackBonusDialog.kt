package com.ralrofen.common.dialog

import android.content.Context

/**
 * Asks for app feedback in return for a bonus. Built with a block that sets title, content and the
 * two buttons (either as properties or with the setters); a button's click runs after the dialog
 * closes.
 */
class EarnFeedBackBonusDialog(private val context: Context, private val init: EarnFeedBackBonusDialog.() -> Unit = {}) {

    class ActionButton {
        var text: String = ""
        var click: () -> Unit = {}
    }

    @set:JvmName("assignTitle")
    var title: String = ""
    @set:JvmName("assignContent")
    var content: String = ""
    @set:JvmName("assignPositiveButton")
    var positiveButton: ActionButton? = null
    @set:JvmName("assignNegativeButton")
    var negativeButton: ActionButton? = null
    private var dialog: CustomAlertDialog? = null

    fun setTitle(title: String) { this.title = title }
    fun setContent(content: String) { this.content = content }
    fun setPositiveButton(button: ActionButton) { positiveButton = button }
    fun setNegativeButton(button: ActionButton) { negativeButton = button }

    fun show() {
        init()
        dialog = CustomAlertDialog(
            context,
            title = title,
            content = content,
            rightText = positiveButton?.text ?: "",
            leftText = negativeButton?.text ?: "",
            rightAction = { positiveButton?.click?.invoke() },
            leftAction = { negativeButton?.click?.invoke() }
        ).also { it.show() }
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}

package com.ralrofen.main.activity

/** Feedback-bonus dialog, "maybe later": nothing more than closing the dialog. */
internal object MaybeLaterClick : () -> Unit {
    override fun invoke() {
    }
}

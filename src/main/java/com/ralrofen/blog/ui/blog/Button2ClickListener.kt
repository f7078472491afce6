package com.ralrofen.blog.ui.blog

import android.view.View

internal class Button2ClickListener(private val button2Fun: (() -> Unit)?) :
    (View) -> Unit {
    override fun invoke(view: View) {
        // A null button2Fun makes the click do nothing, and the view is ignored.
        button2Fun?.invoke()
    }
}

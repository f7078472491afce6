package com.ralrofen.blog.ui.blog

import android.view.View

/**
 * This adapts a no-argument action to a view click handler and ignores the view.
 */
internal class BlockClickListener(private val block: () -> Unit) : (View) -> Unit {
    override fun invoke(view: View) {
        block()
    }
}

package com.ralrofen.libs.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

object UIHelper {

    /**
     * Inflates [layoutId]. With a [root] the view is attached to it unless [attachToRoot] is false.
     */
    fun inflate(context: Context?, @LayoutRes layoutId: Int, root: ViewGroup? = null, attachToRoot: Boolean = root != null): View =
        LayoutInflater.from(context!!).inflate(layoutId, root, attachToRoot)

    /** Same as the other [inflate], giving the view as the type the caller names. */
    @JvmName("inflateAs")
    fun <T : View> inflate(context: Context?, @LayoutRes layoutId: Int, root: ViewGroup? = null, attachToRoot: Boolean = root != null): T {
        @Suppress("UNCHECKED_CAST")
        return LayoutInflater.from(context!!).inflate(layoutId, root, attachToRoot) as T
    }
}

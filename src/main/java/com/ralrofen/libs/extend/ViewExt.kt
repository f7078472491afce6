package com.ralrofen.libs.extend

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment

// ---------------------------------------------------------------- view binding

/**
 * Finds view [id] under the root given by [root] on first read and keeps it. When the root
 * changes (a fragment whose view was destroyed and created again) the view is looked up anew.
 */
private class BindViewLazy<V : View>(
    @IdRes private val id: Int,
    private val owner: Any,
    private val root: () -> View
) : Lazy<V> {
    private var cachedRoot: View? = null
    private var cachedView: V? = null

    override val value: V
        get() {
            val currentRoot = root()
            val view = cachedView
            if (view != null && cachedRoot === currentRoot) return view
            @Suppress("UNCHECKED_CAST")
            val found = currentRoot.findViewById<View>(id) as V?
                ?: throw IllegalStateException(
                    "View ${idName(currentRoot, id)} not found in ${owner.javaClass.simpleName}"
                )
            cachedRoot = currentRoot
            cachedView = found
            return found
        }

    override fun isInitialized(): Boolean = cachedView != null

    private fun idName(view: View, id: Int): String =
        try {
            view.resources.getResourceEntryName(id)
        } catch (e: Exception) {
            "0x" + Integer.toHexString(id)
        }
}

private fun Dialog.contentRoot(): View =
    window?.decorView ?: throw IllegalStateException("${javaClass.simpleName} has no window yet")

/**
 * `private val title: TextView by bind(R.id.title)`: the view is looked up in the activity's
 * content on first use, so it must not be read before setContentView.
 */
fun <V : View> Activity.bind(@IdRes id: Int): Lazy<V> = BindViewLazy(id, this) { window.decorView }

/** Looks the view up in the fragment's view on first use; reading it before onCreateView throws. */
fun <V : View> Fragment.bind(@IdRes id: Int): Lazy<V> = BindViewLazy(id, this) { requireView() }

/** Looks the view up in the dialog's content on first use (after setContentView). */
fun <V : View> Dialog.bind(@IdRes id: Int): Lazy<V> = BindViewLazy(id, this) { contentRoot() }

/** Looks the view up among this view's descendants on first use. */
fun <V : View> View.bind(@IdRes id: Int): Lazy<V> = BindViewLazy(id, this) { this }

/** `by bind(this, R.id.x)` form of [Activity.bind]. */
@JvmName("bindOfActivity")
fun <V : View> bind(activity: Activity, @IdRes id: Int): Lazy<V> = activity.bind(id)

/** `by bind(this, R.id.x)` form of [Fragment.bind]. */
@JvmName("bindOfFragment")
fun <V : View> bind(fragment: Fragment, @IdRes id: Int): Lazy<V> = fragment.bind(id)

/** `by bind(this, R.id.x)` form of [Dialog.bind]. */
@JvmName("bindOfDialog")
fun <V : View> bind(dialog: Dialog, @IdRes id: Int): Lazy<V> = dialog.bind(id)

// ---------------------------------------------------------------- clicks

/** Runs [action] with this view on each click. */
fun <T : View> T.click(action: (T) -> Unit) {
    setOnClickListener {
        @Suppress("UNCHECKED_CAST")
        action(it as T)
    }
}

/** Sets [listener] as this view's click listener. */
fun View.click(listener: View.OnClickListener) {
    setOnClickListener(listener)
}

/** Runs [action] with the clicked view when any of these views is clicked. */
fun Iterable<View?>.clicks(action: (View) -> Unit) {
    forEach { it?.setOnClickListener { view -> action(view) } }
}

/** Runs [action] with the clicked view when any of these views is clicked. */
fun Array<out View?>.clicks(action: (View) -> Unit) {
    asList().clicks(action)
}

/** `clicks(listOf(a, b)) { }` form of [Iterable.clicks]. */
@JvmName("clicksOf")
fun clicks(views: Iterable<View?>, action: (View) -> Unit) {
    views.clicks(action)
}

// ---------------------------------------------------------------- visibility

/** VISIBLE when [visible] is true, otherwise GONE. */
fun View.visible(visible: Boolean = true) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/** [view] VISIBLE when [visible] is true, otherwise GONE (the story lists' form). */
@JvmName("visibleOf")
fun visible(view: View, visible: Boolean) = view.visible(visible)

/** GONE: hidden and taking no space. */
fun View.gone() {
    visibility = View.GONE
}

/** INVISIBLE (hidden, keeping its space) when [invisible] is true, otherwise VISIBLE. */
fun View.invisible(invisible: Boolean = true) {
    visibility = if (invisible) View.INVISIBLE else View.VISIBLE
}

// ---------------------------------------------------------------- text

/**
 * Shows [text] with [clickableText] underlined and clickable, running [onClick] when tapped.
 * When [text] does not contain [clickableText] (case ignored), it is appended after a space.
 * The link keeps the view's text colour.
 */
fun TextView.displayUnderlineWithClickableText(text: String, clickableText: String, onClick: () -> Unit) {
    var start = if (clickableText.isEmpty()) -1 else text.lastIndexOf(clickableText, ignoreCase = true)
    val builder = SpannableStringBuilder(text)
    if (start < 0 && clickableText.isNotEmpty()) {
        if (builder.isNotEmpty() && !builder.last().isWhitespace()) builder.append(' ')
        start = builder.length
        builder.append(clickableText)
    }
    if (start >= 0) {
        val linkColor = currentTextColor
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                onClick()
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = linkColor
                ds.isUnderlineText = true
            }
        }, start, start + clickableText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        movementMethod = LinkMovementMethod.getInstance()
        highlightColor = Color.TRANSPARENT
    }
    this.text = builder
}

/** Shows [text] followed by a small raised registered-trademark sign: "Millionaire®". */
fun TextView.addRegisteredFlag(text: CharSequence?) {
    val builder = SpannableStringBuilder(text ?: "")
    val start = builder.length
    builder.append("®")
    builder.setSpan(SuperscriptSpan(), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    builder.setSpan(RelativeSizeSpan(0.6f), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    this.text = builder
}

package com.ralrofen.libs.extend

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun Context.inputMethodManager(): InputMethodManager? =
    getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

// ---------------------------------------------------------------- hiding

/** Hides the soft keyboard shown for this activity's window. */
fun Activity.hiddenInputMethod() {
    val token = (currentFocus ?: window?.decorView)?.windowToken ?: return
    inputMethodManager()?.hideSoftInputFromWindow(token, 0)
}

/** Hides the soft keyboard of the fragment's window; does nothing when it is not attached. */
fun Fragment.hiddenInputMethod() {
    val host = activity
    if (host != null) {
        host.hiddenInputMethod()
    } else {
        view?.let { hiddenInputMethod(it.context, it) }
    }
}

/** Hides the soft keyboard shown for [activity]'s window. */
@JvmName("hiddenInputMethodOf")
fun hiddenInputMethod(activity: Activity) {
    activity.hiddenInputMethod()
}

/** Hides the soft keyboard shown for the window that holds [view]. */
@JvmName("hiddenInputMethodOfView")
fun hiddenInputMethod(context: Context, view: View) {
    context.inputMethodManager()?.hideSoftInputFromWindow(view.windowToken, 0)
}

/** Hides the soft keyboard shown for the window that holds [view]. */
fun Context.hiddenInputMethod(view: View) {
    hiddenInputMethod(this, view)
}

/** Hides the soft keyboard and takes the focus off the focused view. */
fun Activity.closeInputMethod() {
    val focused = currentFocus
    hiddenInputMethod()
    focused?.clearFocus()
}

// ---------------------------------------------------------------- showing

private fun showKeyboardNow(view: View) {
    view.requestFocus()
    val imm = view.context.inputMethodManager() ?: return
    if (!imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)) {
        // Before the window has focus the request is refused; try again once it is attached.
        view.post { imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT) }
    }
}

/**
 * Focuses [view] and shows the soft keyboard for it after [delay] ms. The delayed request is
 * dropped when this owner is destroyed first.
 */
fun LifecycleOwner.showSoftInput(view: View, delay: Long = 0L) {
    if (delay <= 0L) {
        showKeyboardNow(view)
        return
    }
    lifecycleScope.launch {
        delay(delay)
        showKeyboardNow(view)
    }
}

/** Focuses [view] and shows the soft keyboard for it after [delay] ms. */
fun showSoftInput(context: Context, view: View, delay: Long = 0L) {
    if (context is LifecycleOwner) {
        context.showSoftInput(view, delay)
    } else if (delay <= 0L) {
        showKeyboardNow(view)
    } else {
        view.postDelayed({ showKeyboardNow(view) }, delay)
    }
}

/** Focuses this view and shows the soft keyboard for it. */
fun View.showInputMethod() {
    showKeyboardNow(this)
}

// ---------------------------------------------------------------- touches outside inputs

/** True when [event] is a move (drag), not a tap. */
@JvmName("isMotionMoveOf")
fun isMotionMove(event: MotionEvent?): Boolean = event?.actionMasked == MotionEvent.ACTION_MOVE

/** True when this event is a move (drag), not a tap. */
fun MotionEvent?.isMotionMove(): Boolean = isMotionMove(this)

private fun View.containsRaw(event: MotionEvent): Boolean {
    if (!isShown) return false
    val location = IntArray(2)
    getLocationOnScreen(location)
    val bounds = Rect(location[0], location[1], location[0] + width, location[1] + height)
    return bounds.contains(event.rawX.toInt(), event.rawY.toInt())
}

/**
 * True when [view] is an input field and [event] lands outside it, i.e. the keyboard opened for
 * it should be hidden. Any other view gives false.
 */
@JvmName("isShouldHideInputOf")
fun isShouldHideInput(view: View?, event: MotionEvent?): Boolean {
    if (view !is EditText || event == null) return false
    return !view.containsRaw(event)
}

/** Receiver form of [isShouldHideInput]. */
fun View?.isShouldHideInput(event: MotionEvent?): Boolean = isShouldHideInput(this, event)

/**
 * On a touch down outside every view in [keepViews] (null entries are skipped), hides the soft
 * keyboard and takes the focus off the focused input. Meant for dispatchTouchEvent /
 * onTouchEvent; other events are ignored.
 */
fun Activity.hideInputWhenTouchOtherView(event: MotionEvent?, keepViews: List<View?>) {
    if (event?.actionMasked != MotionEvent.ACTION_DOWN) return
    if (keepViews.any { it != null && it.containsRaw(event) }) return
    val focused = currentFocus
    hiddenInputMethod()
    if (focused is EditText) focused.clearFocus()
}

/** The `hideInputWhenTouchOtherView(this, ev, views)` form of [Activity.hideInputWhenTouchOtherView]. */
@JvmName("hideInputWhenTouchOtherViewOf")
fun hideInputWhenTouchOtherView(activity: Activity, event: MotionEvent?, keepViews: List<View?>) {
    activity.hideInputWhenTouchOtherView(event, keepViews)
}

/** [Activity.hideInputWhenTouchOtherView] for a dialog's own window. */
fun Dialog.hideInputWhenTouchOtherView(event: MotionEvent?, keepViews: List<View?>) {
    if (event?.actionMasked != MotionEvent.ACTION_DOWN) return
    if (keepViews.any { it != null && it.containsRaw(event) }) return
    val focused = currentFocus
    val token = (focused ?: window?.decorView)?.windowToken ?: return
    context.inputMethodManager()?.hideSoftInputFromWindow(token, 0)
    if (focused is EditText) focused.clearFocus()
}

// ---------------------------------------------------------------- leak fix

/**
 * InputMethodManager keeps the last served and focused views of a window in static-lifetime
 * fields; when they belong to this activity they keep it alive after it is destroyed. Clears
 * those fields when they point into this activity. Fields missing on this platform are skipped.
 */
fun Activity.fixInputMethodManagerLeak() {
    val imm = inputMethodManager() ?: return
    for (name in arrayOf("mCurRootView", "mServedView", "mNextServedView", "mLastSrvView")) {
        try {
            val field = InputMethodManager::class.java.getDeclaredField(name)
            field.isAccessible = true
            val held = field.get(imm) as? View ?: continue
            if (held.context === this || held.rootView === window?.decorView) {
                field.set(imm, null)
            }
        } catch (e: Throwable) {
            // Field absent or not accessible on this platform version.
        }
    }
}

package com.ralrofen.libs.extend

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import androidx.annotation.ArrayRes
import androidx.annotation.BoolRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.IntegerRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.ralrofen.libs.BaseApplication

/*
 * Resource readers. Calls without a context at hand read through the application context
 * (BaseApplication.gContext); the receiver forms read through the receiver's own context, so
 * themed values (colours, drawables) follow the activity theme.
 */

/** A fragment that is not attached has no context; its resources are then read app-wide. */
private val Fragment.resContext: Context
    get() = context ?: BaseApplication.gContext

// ---------------------------------------------------------------- strings

/**
 * The string [id], formatted with [formatArgs] when any are given. Without arguments the text is
 * returned as stored, so a literal '%' in it is kept.
 */
fun string(@StringRes id: Int, vararg formatArgs: Any?): String = readString(BaseApplication.gContext, id, formatArgs)

/** `R.string.x.string()` / `R.string.x.string(arg)`: same as [string]. */
@JvmName("stringOfRes")
fun Int.string(vararg formatArgs: Any?): String = readString(BaseApplication.gContext, this, formatArgs)

/** The string resource with this id. */
val Int.string: String get() = string()

private fun readString(context: Context, id: Int, formatArgs: Array<out Any?>): String =
    if (formatArgs.isEmpty()) context.getString(id) else context.getString(id, *formatArgs)

// ---------------------------------------------------------------- colours

@ColorInt
fun color(@ColorRes id: Int): Int = ContextCompat.getColor(BaseApplication.gContext, id)

@ColorInt
@JvmName("colorOf")
fun color(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)

@ColorInt
@JvmName("colorOfView")
fun color(view: View, @ColorRes id: Int): Int = ContextCompat.getColor(view.context, id)

@ColorInt
fun Context.color(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

@ColorInt
fun Fragment.color(@ColorRes id: Int): Int = ContextCompat.getColor(resContext, id)

@ColorInt
infix fun View.color(@ColorRes id: Int): Int = ContextCompat.getColor(context, id)

// ---------------------------------------------------------------- drawables

fun drawable(@DrawableRes drawableCompat: Int): Drawable? =
    ContextCompat.getDrawable(BaseApplication.gContext, drawableCompat)

@JvmName("drawableOf")
fun drawable(context: Context, @DrawableRes drawableCompat: Int): Drawable? =
    ContextCompat.getDrawable(context, drawableCompat)

fun Context.drawable(@DrawableRes drawableCompat: Int): Drawable? = ContextCompat.getDrawable(this, drawableCompat)

fun Fragment.drawable(@DrawableRes drawableCompat: Int): Drawable? =
    ContextCompat.getDrawable(resContext, drawableCompat)

fun View.drawable(@DrawableRes drawableCompat: Int): Drawable? = ContextCompat.getDrawable(context, drawableCompat)

// ---------------------------------------------------------------- dimensions

/** The dimension [id] in whole pixels (rounded, at least 1 px for a non-zero size). */
fun dimen(@DimenRes id: Int): Int = BaseApplication.gContext.resources.getDimensionPixelSize(id)

fun Context.dimen(@DimenRes id: Int): Int = resources.getDimensionPixelSize(id)

fun View.dimen(@DimenRes id: Int): Int = resources.getDimensionPixelSize(id)

/** [value] dp in whole pixels, e.g. 16 dp at density 3 gives 48. */
fun dp2Px(value: Int): Int = value.dp2Px()

/** This many dp in whole pixels, read with the display metrics of [context]. */
fun Int.dp2Px(context: Context = BaseApplication.gContext): Int = dpToPx(context, this.toFloat()).let {
    // Rounded to the nearest pixel; a non-zero size never collapses to 0.
    val px = Math.round(it)
    if (px == 0 && this != 0) (if (this > 0) 1 else -1) else px
}

/** This many dp in pixels, unrounded. */
val Int.dp: Float
    get() = dpToPx(BaseApplication.gContext, this.toFloat())

/** [value] dp in pixels, unrounded. */
@JvmName("getDpOf")
fun getDp(value: Int): Float = value.getDp()

/** This many dp in pixels, unrounded. */
@JvmName("dpToPxOf")
fun Int.getDp(): Float = dpToPx(BaseApplication.gContext, this.toFloat())

private fun dpToPx(context: Context, dp: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

// ---------------------------------------------------------------- booleans
// The numbered names read the same bool resource; they differ only in the receivers callers use.

fun boolean(@BoolRes id: Int): Boolean = BaseApplication.gContext.resources.getBoolean(id)

@JvmName("booleanOfRes")
fun Int.boolean(): Boolean = BaseApplication.gContext.resources.getBoolean(this)

fun Context.boolean(@BoolRes id: Int): Boolean = resources.getBoolean(id)

fun Fragment.boolean(@BoolRes id: Int): Boolean = resContext.resources.getBoolean(id)

fun View.boolean(@BoolRes id: Int): Boolean = resources.getBoolean(id)

fun boolean_(@BoolRes id: Int): Boolean = BaseApplication.gContext.resources.getBoolean(id)

fun Context.boolean_(@BoolRes id: Int): Boolean = resources.getBoolean(id)

@JvmName("booleanOf_")
fun boolean_(context: Context, @BoolRes id: Int): Boolean = context.resources.getBoolean(id)

fun boolean__(@BoolRes id: Int): Boolean = BaseApplication.gContext.resources.getBoolean(id)

fun boolean__2(@BoolRes id: Int): Boolean = BaseApplication.gContext.resources.getBoolean(id)

fun boolean__3(@BoolRes id: Int): Boolean = BaseApplication.gContext.resources.getBoolean(id)

fun boolean__4(@BoolRes id: Int): Boolean = BaseApplication.gContext.resources.getBoolean(id)

@JvmName("booleanOfRes__4")
fun Int.boolean__4(): Boolean = BaseApplication.gContext.resources.getBoolean(this)

// ---------------------------------------------------------------- integers
// As with the booleans, the numbered names differ only in receivers.

fun int(@IntegerRes id: Int): Int = BaseApplication.gContext.resources.getInteger(id)

@JvmName("intOfRes")
fun Int.int(): Int = BaseApplication.gContext.resources.getInteger(this)

/** From the application's resources: screens read these in field initialisers, before they are attached. */
fun Context.int(@IntegerRes id: Int): Int = BaseApplication.gContext.resources.getInteger(id)

fun View.int(@IntegerRes id: Int): Int = resources.getInteger(id)

fun int_(@IntegerRes id: Int): Int = BaseApplication.gContext.resources.getInteger(id)

@JvmName("intOfRes_")
fun Int.int_(): Int = BaseApplication.gContext.resources.getInteger(this)

fun int__2(@IntegerRes id: Int): Int = BaseApplication.gContext.resources.getInteger(id)

fun int__3(@IntegerRes id: Int): Int = BaseApplication.gContext.resources.getInteger(id)

fun Fragment.int__3(@IntegerRes id: Int): Int = resContext.resources.getInteger(id)

fun View.int__4(@IntegerRes id: Int): Int = resources.getInteger(id)

// ---------------------------------------------------------------- arrays

fun intArray(@ArrayRes id: Int): IntArray = BaseApplication.gContext.resources.getIntArray(id)

fun array(@ArrayRes id: Int): Array<String> = BaseApplication.gContext.resources.getStringArray(id)

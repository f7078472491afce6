package com.ralrofen.libs.utils

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowInsets
import android.view.WindowManager
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.R

object ScreenUtil {

    val screenWidth: Int
        @JvmName("screenWidthProperty")
        get() = getScreenWidth()

    val screenHeight: Int
        @JvmName("screenHeightProperty")
        get() = getScreenHeight()

    /** Width of the whole screen in pixels. */
    @JvmStatic
    fun getScreenWidth(): Int = realMetrics().widthPixels

    /** Height of the whole screen in pixels, system bars included. */
    @JvmStatic
    fun getScreenHeight(): Int = realMetrics().heightPixels

    private fun realMetrics(): DisplayMetrics {
        val context = BaseApplication.gContext
        val metrics = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        if (wm != null) {
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealMetrics(metrics)
        } else {
            metrics.setTo(context.resources.displayMetrics)
        }
        return metrics
    }

    /** Height of the title bar shown by the base screens. */
    @JvmStatic
    fun getToolbarHeight(context: Context): Int =
        context.resources.getDimensionPixelSize(R.dimen.default_toolbar_top_height)

    /**
     * Height of the navigation bar actually taking screen space below the activity's content, or 0
     * when there is none (gesture navigation, or a bar hidden).
     */
    @JvmStatic
    fun getNavigationBarRealHeight(activity: Activity): Int {
        val decor = activity.window?.decorView ?: return 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val insets = decor.rootWindowInsets
            if (insets != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    return insets.getInsets(WindowInsets.Type.tappableElement()).bottom
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    @Suppress("DEPRECATION")
                    return minOf(insets.tappableElementInsets.bottom, insets.stableInsetBottom)
                }
                @Suppress("DEPRECATION")
                return minOf(insets.systemWindowInsetBottom, insets.stableInsetBottom)
            }
        }
        val real = DisplayMetrics()
        val shown = DisplayMetrics()
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getRealMetrics(real)
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getMetrics(shown)
        return (real.heightPixels - shown.heightPixels).coerceAtLeast(0)
    }
}

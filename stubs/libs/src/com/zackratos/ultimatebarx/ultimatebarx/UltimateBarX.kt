/*
 * Applies the chosen options to the activity window's status or navigation bar when an apply
 * method runs.
 */
package com.zackratos.ultimatebarx.ultimatebarx

import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import com.zackratos.ultimatebarx.ultimatebarx.operator.Operator

/**
 * Stand-in for UltimateBarX: transparent() lays the content under a transparent status /
 * navigation bar, light(true) asks for dark bar icons.
 */
class UltimateBarX private constructor(private val activity: FragmentActivity) : Operator {
    private var transparent = false
    private var light = false
    private var colorRes = 0

    override fun transparent(): UltimateBarX = apply { transparent = true }

    override fun light(light: Boolean): UltimateBarX = apply { this.light = light }

    override fun colorRes(colorRes: Int): UltimateBarX = apply { this.colorRes = colorRes }

    override fun applyStatusBar() {
        val window = activity.window
        if (transparent) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.statusBarColor = Color.TRANSPARENT
        } else if (colorRes != 0) {
            window.statusBarColor = activity.getColor(colorRes)
        }
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = light
    }

    /**
     * colorRes goes unused for the navigation bar here, though UltimateBarX colours that bar from
     * it too.
     */
    override fun applyNavigationBar() {
        val window = activity.window
        if (transparent) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.navigationBarColor = Color.TRANSPARENT
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightNavigationBars = light
        }
    }

    companion object {
        @JvmStatic
        fun with(activity: FragmentActivity): UltimateBarX = UltimateBarX(activity)

        @JvmStatic
        fun getStatusBarHeight(): Int {
            val res = Resources.getSystem()
            val id = res.getIdentifier("status_bar_height", "dimen", "android")
            return if (id > 0) res.getDimensionPixelSize(id) else 0
        }
    }
}

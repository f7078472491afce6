package com.ralrofen.common.util

import android.graphics.Color
import android.view.Window
import androidx.core.view.WindowCompat

/**
 * Lays the window's content under transparent status and navigation bars (the views pad
 * themselves by the insets). [light] asks for dark bar icons on a light background.
 */
fun Window.applyImmersion(light: Boolean = false) {
    WindowCompat.setDecorFitsSystemWindows(this, false)
    statusBarColor = Color.TRANSPARENT
    navigationBarColor = Color.TRANSPARENT
    WindowCompat.getInsetsController(this, decorView)?.isAppearanceLightStatusBars = light
}

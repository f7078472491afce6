package com.ralrofen.common.util

import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Toast
import com.ralrofen.libs.BaseApplication

object ToastUtils {

    const val TOAST_LEVEL_NORMAL = 0
    const val TOAST_LEVEL_SUCCESS = 1
    const val TOAST_LEVEL_FAIL = 2

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Shows a short toast with text; nothing for null or empty text. Success and failure toasts are
     * shown in the middle of the screen, plain ones at the default place. Safe to call from any
     * thread.
     */
    fun textToast(text: String?, level: Int = TOAST_LEVEL_NORMAL, textSize: Float = 0f, gravity: Int = 0, fontRes: Int = 0) {
        if (text.isNullOrEmpty()) return
        val show = Runnable {
            val toast = Toast.makeText(BaseApplication.gContext, text, Toast.LENGTH_SHORT)
            if (level != TOAST_LEVEL_NORMAL) {
                toast.setGravity(Gravity.CENTER, 0, 0)
            }
            // textSize (sp) and gravity (of the text inside the toast) style a success or failure note.
            (toast.view?.findViewById<android.view.View>(android.R.id.message) as? android.widget.TextView)?.let {
                if (textSize > 0f) it.textSize = textSize
                if (gravity != 0) it.gravity = gravity
                if (fontRes != 0) androidx.core.content.res.ResourcesCompat.getFont(it.context, fontRes)?.let { font -> it.typeface = font }
            }
            toast.show()
        }
        if (Looper.myLooper() == Looper.getMainLooper()) show.run() else mainHandler.post(show)
    }

    /** [textToast] of [text] at [level]; [title] is not shown (toasts here carry one line). */
    fun messageToast(text: String?, title: String?, level: Int) = textToast(text, level)

    /** [textToast] with the level given as type. */
    fun textToast(text: String?, type: Int) = textToast(text, level = type)

    /** As [textToast]; [icon] is not shown here. */
    @JvmStatic
    fun textToast(text: String?, icon: Any?, level: Int) = textToast(text, level = level)

    /** The same with the level named [toastLevel]. */
    fun textToast(text: String?, toastLevel: Int, vararg none: Unit) = textToast(text, level = toastLevel)

    /** The same with a string resource. */
    fun textToast(resId: Int, level: Int = TOAST_LEVEL_NORMAL, textSize: Float = 0f, gravity: Int = 0, fontRes: Int = 0) =
        textToast(BaseApplication.gContext.getString(resId), level, textSize, gravity, fontRes)
}

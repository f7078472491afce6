package com.ralrofen.common.extend

import android.app.Activity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.SoftKeyBoardListener

/**
 * Calls [onChange] with true when the soft keyboard opens over this activity and with false when it
 * closes, until the activity is destroyed.
 */
fun Activity.observeKeyboardChange(onChange: (Boolean) -> Unit) {
    val listener = SoftKeyBoardListener(this, { onChange(true) }, { onChange(false) })
    (this as? LifecycleOwner)?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) = listener.destroy()
    })
}

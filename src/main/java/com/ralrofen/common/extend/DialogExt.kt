package com.ralrofen.common.extend

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/** Shows [dialog] on this activity's fragment manager, unless the activity is going away. */
fun FragmentActivity.showDialogFragment(dialog: DialogFragment) {
    if (isFinishing || isDestroyed || supportFragmentManager.isStateSaved) return
    dialog.show(supportFragmentManager, dialog.javaClass.simpleName)
}

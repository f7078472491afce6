package com.ralrofen.common.widget.font

import android.app.Activity
import android.content.Intent

/** Starting screens by class. */
object IntentUtils {
    /** Opens [target] from [activity] in a new task; [finish] also closes [activity]. */
    fun toActivity(activity: Activity, target: Class<*>, finish: Boolean) {
        activity.startActivity(Intent(activity, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        if (finish) activity.finish()
    }
}

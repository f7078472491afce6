package com.ralrofen.common.util

import android.content.Context
import android.app.NotificationManager

/** Scheduled local reminders. */
object WorkManagerHelper {
    const val NEW_USER_TIPS_ID = 1001

    /** Cancels the new-user tips reminder (a pending local notification). */
    fun cancelNewUserWork(context: Context) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(NEW_USER_TIPS_ID)
    }
}

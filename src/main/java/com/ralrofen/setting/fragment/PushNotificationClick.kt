package com.ralrofen.setting.fragment

import android.view.View
import com.ralrofen.common.router.go

/**
 * Opens the system push notification settings route with no extras.
 */
object PushNotificationClick: (View) -> Unit {
    override fun invoke(v: View) {
        go("/setting/pushNotification")
    }
}

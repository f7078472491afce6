package com.ralrofen.setting.fragment

import android.view.View
import com.ralrofen.common.router.go

/**
 * Opens the in-app notification route, separate from the push route.
 */
object InAppPushNotificationClick: (View) -> Unit {
    override fun invoke(v: View) {
        go("/setting/inAppPushNotification")
    }
}

package com.ralrofen.notification.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.notification.NotificationUtil

/**
 * Receives the app's pushes (their data: "type" as in PushEnum, "title", "message", "extra" JSON):
 * counts activity pushes into the badges and shows the notification, whose tap opens the screen
 * the push names (on a signed-out phone, the splash).
 */
class PushMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = HashMap(message.data)
        if (data.isEmpty()) return
        BadgeManager.getInstance().increaseByFirebase(data)
        NotificationUtil.showMasonOfflineNotification(data, UserManager.instance.isLogin)
    }
}

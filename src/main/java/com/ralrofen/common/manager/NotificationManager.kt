package com.ralrofen.common.manager

import com.ralrofen.common.data.entity.NotificationConfigEntity

/**
 * Keeps the notification switches last loaded from the server, so that incoming pushes can be
 * filtered by group without another request.
 */
object NotificationManager {

    private var notificationConfig: NotificationConfigEntity? = null

    fun getNotificationConfig(): NotificationConfigEntity? = notificationConfig

    fun setNotificationConfig(config: NotificationConfigEntity?) {
        notificationConfig = config
    }
}

package com.ralrofen.common.manager

import com.ralrofen.common.data.entity.NotificationConfigEntity
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.utils.json.JsonUtil

/**
 * Keeps the notification switches last loaded from the server (also in prefs, across starts), so
 * that incoming pushes can be filtered by group without another request.
 */
object NotificationManager {

    private const val KEY_NOTIFICATION_CONFIG = "key_notification_config_(user_id)"

    private var notificationConfig: NotificationConfigEntity? = null

    fun getNotificationConfig(): NotificationConfigEntity? {
        // Loaded lazily from prefs on first access, like UserManager's user.
        if (notificationConfig == null) {
            val cacheConfig = SharedPreferenceUtil.get(KEY_NOTIFICATION_CONFIG, "")
            if (cacheConfig.isNotEmpty()) {
                notificationConfig = JsonUtil.fromJson(cacheConfig, NotificationConfigEntity::class.java)
            }
        }
        return notificationConfig
    }

    fun setNotificationConfig(config: NotificationConfigEntity?) {
        notificationConfig = config
        SharedPreferenceUtil.put(KEY_NOTIFICATION_CONFIG, config?.let { JsonUtil.toJson(it) })
    }

    /** The tip asking to turn notifications on is offered at most once in this many ms (7 days). */
    private const val NOTIFICATION_TIP_INTERVAL = 7 * 24 * 60 * 60 * 1000L

    /**
     * Whether to ask the user to turn notifications on (after a like, so matches are not missed):
     * first = "needShow" or "noNeed"; second = "showSystemSetting" when the system blocks the app's
     * notifications, "showAppSetting" when the user's match notifications are off in the app.
     * Asked at most once every 7 days.
     */
    fun needShowNotificationTipsDialog(): Pair<String, String> {
        val last = UserManager.getInstance().getLastNotificationShowTime()
        if (last > 0 && System.currentTimeMillis() - last < NOTIFICATION_TIP_INTERVAL) return "noNeed" to ""
        val systemEnabled = androidx.core.app.NotificationManagerCompat
            .from(com.ralrofen.libs.BaseApplication.gContext).areNotificationsEnabled()
        return when {
            !systemEnabled -> "needShow" to "showSystemSetting"
            getNotificationConfig()?.new_match == 0 -> "needShow" to "showAppSetting"
            else -> "noNeed" to ""
        }
    }
}

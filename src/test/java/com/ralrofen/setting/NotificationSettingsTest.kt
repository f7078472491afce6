/*
 * Covers two push notification cases. First, turning the wink switch off after its confirmation
 * dialog leaves 0 stored for new_wink. Second, with match notifications off, the guide shown after
 * a like on Spark leads to the notification settings page. That test sets the config in
 * NotificationManager directly and resets it to null in finally, so later tests see no leftover
 * config.
 */
package com.ralrofen.setting

import android.view.View
import com.ralrofen.common.data.entity.NotificationConfigEntity
import com.ralrofen.common.manager.NotificationManager
import com.ralrofen.common.router.go
import com.ralrofen.discover.host
import com.ralrofen.discover.signIn
import com.ralrofen.run.AppTest
import com.ralrofen.setting.activity.SettingActivity
import com.ralrofen.setting.fragment.NewNotificationFragment
import com.ralrofen.spark.SparkFragment
import fragment.CardFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Turning a push switch off (after its confirmation) is kept by the server. */
class NotificationSettingsTest : AppTest() {

    @Test
    fun winkPushTurnedOff() {
        newAccount("9802", "noah@example.com", "noah-pass-1")
        stage.signInAs("noah@example.com", "noah-pass-1")
        go("/setting/pushNotification", stage.app)
        stage.idleFor(1000)
        stage.click("rcWinks")
        stage.click("\"YES\"")
        stage.idleFor(1000)
        // The HashMap is created if it is absent; a missing entry for the user then fails on the
        // !! below.
        val switches = store.bag("notificationSwitches") { HashMap<String, MutableMap<String, Int>>() }
        assertEquals(0, switches["9802"]!!["new_wink"])
    }

    /** With match notifications off, the guide shown after a like on Spark opens the notification settings page. */
    @Test
    fun guideAfterALikeOpensTheNotificationPage() {
        signIn("1013", member = 1)
        // As the notification settings page left it after loading.
        NotificationManager.setNotificationConfig(NotificationConfigEntity(new_match = 0))
        try {
            val spark = host(SparkFragment())
            stage.idleFor(2000)
            (spark.childFragmentManager.findFragmentById(R.id.fl_spark_content) as CardFragment).requireView()
                .findViewById<View>(R.id.ivLike).performClick()
            stage.idleFor(1500)
            stage.click("btnSure")
            stage.idleFor(1500)
            val screen = stage.current as SettingActivity
            // The guide's button lands on SettingActivity, with the notification fragment among
            // its fragments.
            assertTrue(screen.supportFragmentManager.fragments.any { it is NewNotificationFragment })
        } finally {
            NotificationManager.setNotificationConfig(null)
        }
    }
}

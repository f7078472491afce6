package com.ralrofen.setting

import com.ralrofen.common.router.go
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 98: turning a push switch off (after its confirmation) is kept by the server. */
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
        val switches = store.bag("notificationSwitches") { HashMap<String, MutableMap<String, Int>>() }
        assertEquals(0, switches["9802"]!!["new_wink"])
    }
}

/*
 * Checks the notification screen for a fresh account against the in-memory store. Two seeded
 * notifications are used: one is read by tapping it and the other is deleted through a confirm
 * dialog. BadgeManager's unread count is checked before and after. The account, its rows and the
 * sign-in come first, since both the screen and the badge read what the store holds.
 */
package com.ralrofen.notification

import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.router.go
import com.ralrofen.notification.activity.NotificationActivity
import com.ralrofen.run.AppTest
import com.ralrofen.setting.newAccount
import com.ralrofen.setting.signInAs
import com.ralrofen.setting.store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Activity notifications, read when tapped, deleted on confirm; the badge counts the unread. */
class NotificationsTest : AppTest() {

    @Test
    fun readAndDelete() {
        newAccount("9801", "nia@example.com", "nia-pass-1")
        val now = System.currentTimeMillis() / 1000
        // Notifications are keyed by user id; the rows are 60 seconds apart, so n9801b is the
        // newer one, which the delete step counts on.
        store.notifications["9801"] = mutableListOf(
            mutableMapOf("userId" to "9801", "id" to "n9801a", "type" to 9L, "fromUserId" to "1002", "content" to "commented on your profile", "created" to now - 60),
            mutableMapOf("userId" to "9801", "id" to "n9801b", "type" to 10L, "fromUserId" to "1004", "content" to "liked your moment", "created" to now),
        )
        stage.signInAs("nia@example.com", "nia-pass-1")
        stage.idleFor(3500)
        go("/Notification/notification", stage.app)
        stage.idleFor(1500)
        assertTrue("notifications, not ${stage.current}", stage.current is NotificationActivity)
        // Both rows start without a read flag, so the badge shows 2.
        assertEquals(2, BadgeManager.getInstance().badgeLiveData.value?.newSiteNotificationCount)

        stage.click("\"Bob commented on your profile\"")
        stage.idleFor(1000)
        // The tap must mark the row read in the store itself, not only on screen.
        assertEquals(true, store.notifications["9801"]!!.first { it["id"] == "n9801a" }["read"])
        stage.back()   // the tap opened the profile comments it names
        stage.idleFor(1000)

        stage.click("llDelete")   // the newest row: Dave's like
        stage.click("\"YES\"")
        stage.idleFor(1000)
        // Only the older, already read row is left.
        assertEquals(listOf("n9801a"), store.notifications["9801"]!!.map { it["id"] })

        stage.back()
        stage.idleFor(3500)
        // Re-requests the badges from the store; with the one remaining row read, the unread count
        // must fall to 0.
        BadgeManager.getInstance().requestNewBadges { }
        stage.idleFor(1000)
        assertEquals(0, BadgeManager.getInstance().badgeLiveData.value?.newSiteNotificationCount)
    }
}

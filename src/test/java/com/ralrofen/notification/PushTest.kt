package com.ralrofen.notification

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.manager.NotificationManager as Switches
import com.ralrofen.discover.signIn
import com.ralrofen.message.activity.ChatActivity
import com.ralrofen.moment.ui.detail.MomentDetailActivity
import com.ralrofen.notification.service.PushMessagingService
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.ProfileCommentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A received push shows a notification; tapping it opens the screen it names. */
class PushTest : AppTest() {

    @Test
    fun messagePushOpensTheChat() {
        signIn("1001")
        val service = Robolectric.setupService(PushMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(mapOf("type" to "message", "title" to "Bob", "message" to "Hi Alice",
            "extra" to """{"userId":"1002","userName":"Bob"}""")))
        stage.settle()
        val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(1, shown.size)
        assertEquals("Hi Alice", shadowOf(shown[0]).contentText.toString())
        val tap = shadowOf(shown[0].contentIntent).savedIntent
        app.startActivity(Intent(tap).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        stage.idleFor(2000)
        assertTrue("chat, not ${stage.current}", stage.current is ChatActivity)
        assertEquals("1002", stage.current!!.intent.getStringExtra("userId"))
    }

    /** Shows a push of [type] about Bob and taps it. */
    private fun tapPush(type: String, extra: String) {
        Robolectric.setupService(PushMessagingService::class.java).onMessageReceived(RemoteMessage(mapOf("type" to type, "title" to "Bob",
            "message" to "Bob", "extra" to extra)))
        stage.settle()
        val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        // a group's summary opens nothing: the newest notification that opens something is tapped
        app.startActivity(Intent(shadowOf(shown.last { it.contentIntent != null }.contentIntent).savedIntent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        stage.idleFor(2000)
    }

    @Test
    fun activityPushesOpenTheMomentAndMyProfileComments() {
        signIn("1001")
        // Activity pushes show once the notification switches are loaded: the Me tab keeps them.
        ARouter.getInstance().build("/main/mainTab").navigation(app)
        stage.idleFor(2000)
        assertTrue(Switches.getNotificationConfig() != null)
        // the app goes to the background (pushes of activity show only there)
        stage.current!!.moveTaskToBack(true)
        stage.settle()
        // the app starts again (as after the phone closed it): the switches it held in memory are gone
        Switches::class.java.getDeclaredField("notificationConfig").apply { isAccessible = true }.set(null, null)
        try {
            tapPush("like_timeline", """{"timelineId":"m1","userId":"1002"}""")
            assertTrue("moment, not ${stage.current}", stage.current is MomentDetailActivity)
            assertEquals("m1", stage.current!!.intent.getStringExtra("key_moment_id"))
            stage.closeAll()
            tapPush("profile_comment", """{"userId":"1002"}""")
            assertTrue("profile comments, not ${stage.current}", stage.current is ProfileCommentActivity)
        } finally {
            Switches.setNotificationConfig(null)
        }
    }
}

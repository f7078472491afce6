package com.ralrofen.notification

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.ralrofen.discover.signIn
import com.ralrofen.message.activity.ChatActivity
import com.ralrofen.notification.service.PushMessagingService
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 109: a received push shows a notification; tapping it opens the screen it names. */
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
}

/*
 * Drives video verification for user 1002 through the in-memory store. The guide is opened by
 * route, then a file written to the cache is handed to the compare screen as the recorded video
 * and submitted. The checks read the store for the server's side and UserManager for the client's
 * cached user. restore runs after each test, so later tests find the user unverified again.
 */
package com.ralrofen.user

import android.net.Uri
import android.view.View
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.VerifyIdByVideoGuideActivity
import com.ralrofen.user.activity.VerifyVideoComparedActivity
import com.ralrofen.user.activity.VerifyVideoUploadActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** Bob is shown a gesture to copy and sends his video of it; after comparing it with the gesture it is uploaded and his verification waits for review. */
class VerifyVideoTest : AppTest() {

    @After
    fun restore() {
        store.users["1002"]!!.apply {
            // Sets verified back to 0 and drops every key the flow can add, including the gesture
            // the guide asks for.
            put("verified", 0); remove("canSendVerifyPhoto"); remove("verifyVideoAttach"); remove("verifyVideoGesture"); remove("verifyGesture")
        }
    }

    @Test
    fun sendsTheGestureVideo() {
        signIn("1002")
        // Forced to 0 before the guide opens, so the flow starts from an unverified user whatever
        // an earlier test left.
        store.users["1002"]!!["verified"] = 0
        go("/user/verifyIdByRecordGuide", stage.app)
        stage.idleFor(1000)
        assertTrue(stage.current is VerifyIdByVideoGuideActivity)
        // Read only after the guide has opened, because the assertion expects the gesture to be
        // set by then.
        val gesture = store.users["1002"]!!["verifyGesture"]
        assertTrue("the guide shows a gesture from the server", gesture != null)

        // the video of the gesture (recorded, or picked from the album)
        val video = File(app.cacheDir, "gesture.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        go("/user/verifyVideoCompared", stage.app) {
            withParcelable("uri", Uri.fromFile(video))
            withLong("duration", 5000L)
            withString("open_from", "ME")
        }
        stage.idleFor(800)
        assertTrue(stage.current is VerifyVideoComparedActivity)
        stage.click("tvSubmit")
        stage.idleFor(4000)

        val upload = stage.current as VerifyVideoUploadActivity
        assertEquals(View.VISIBLE, upload.findViewById<View>(R.id.clUploadSuccess).visibility)
        val me = store.users["1002"]!!
        assertEquals(2, (me["verified"] as Number).toInt())
        @Suppress("UNCHECKED_CAST")
        val sent = store.bag("attachments") { LinkedHashMap<String, MutableMap<String, Any?>>() }[me["verifyVideoAttach"]]!!
        assertEquals(true, sent["uploaded"])
        assertEquals("video", sent["fileType"])
        assertEquals(gesture, me["verifyVideoGesture"])
        // The cached user must agree with the store, which shows that the client also received the
        // new status.
        assertEquals(2, UserManager.getInstance().user!!.verified)
    }
}

package com.ralrofen.profile

import android.content.Intent
import com.ralrofen.common.activity.photo.browser.PhotoBrowserActivity
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.PhotoCommentActivity
import com.ralrofen.user.fragment.PhotoCommentFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Job 30: Alice comments on one of Bob's profile photos. */
class PhotoCommentTest : AppTest() {

    private val comments get() = store.bag("photoComments") { mutableListOf<MutableMap<String, Any?>>() }
    private val photo: MutableMap<String, Any?> = mutableMapOf("id" to "9301", "attachId" to "9301", "url" to "https://files.stand-in.example/9301.jpg",
        "userId" to "1002", "type" to 1001, "status" to 1)

    private var seeded: Any? = null

    @Before
    fun bobHasAPhoto() {
        seeded = store.users["1002"]!!["photos"]
        store.users["1002"]!!["photos"] = mutableListOf(photo)
    }

    @After
    fun restore() {
        store.users["1002"]!!["photos"] = seeded
        comments.removeAll { it["attachId"] == "9301" }
    }

    @Test
    fun commentOnAPhoto() {
        signIn("1001")
        app.startActivity(Intent(app, PhotoCommentActivity::class.java).putExtra("key_profile_id", 1002)
            .putExtra("key_attach_id", "9301").putExtra("key_photo", """{"attachId":"9301","url":"${photo["url"]}","userId":"1002"}""")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        stage.idleFor(2000)
        val screen = stage.current as PhotoCommentActivity
        val page = screen.supportFragmentManager.fragments.filterIsInstance<PhotoCommentFragment>().single()

        stage.type("et_comment", "Great view!")
        stage.click("tv_post")
        stage.idleFor(2000)

        val sent = comments.single { it["attachId"] == "9301" }
        assertEquals("1001", sent["userId"])
        assertEquals("Great view!", sent["commentContent"])
        assertEquals(1, photo["commentCnt"])
        assertEquals(listOf("Great view!"), page.adapter.data.map { it.commentContent })

        // the photo opens in the photo browser
        stage.click("photos")
        assertTrue("${stage.current}", stage.current is PhotoBrowserActivity)
    }
}

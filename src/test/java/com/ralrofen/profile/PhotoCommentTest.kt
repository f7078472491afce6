/*
 * Signs in user 1001 and opens ManagePhotoActivity, then goes from a photo to PhotoCommentActivity
 * and posts a comment there. The test checks both the store's "photoComments" bag and the comment
 * fragment's adapter. The first photo's attachId is set to 4001 so the stored comment can be found
 * by that id, and the @After removes every comment carrying it.
 */
package com.ralrofen.profile

import android.content.Intent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.ManagePhotoActivity
import com.ralrofen.user.activity.PhotoCommentActivity
import com.ralrofen.user.fragment.PhotoCommentFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** Alice opens one of her photos from her album and comments on it. */
class PhotoCommentTest : AppTest() {

    /**
     * A getter, so each use fetches the bag again; the lambda creates an empty list only when it
     * is absent.
     */
    private val comments get() = store.bag("photoComments") { mutableListOf<MutableMap<String, Any?>>() }

    @After
    fun restore() {
        comments.removeAll { it["attachId"] == "4001" }
    }

    @Test
    fun commentOnAPhoto() {
        signIn("1001")
        UserManager.getInstance().user!!.photos[0].attachId = "4001" // her photo as the server holds it
        app.startActivity(Intent(app, ManagePhotoActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        stage.idleFor(1500)
        stage.click("iv_photo")
        stage.click("iv_comment")
        stage.idleFor(2000)
        // Exactly one PhotoCommentFragment must be attached, or single() throws.
        val page = (stage.current as PhotoCommentActivity).supportFragmentManager.fragments.filterIsInstance<PhotoCommentFragment>().single()

        stage.type("et_comment", "Great view!")
        stage.click("tv_post")
        stage.idleFor(2000)

        // single() fails if the comment was stored twice or not at all.
        val sent = comments.single { it["attachId"] == "4001" }
        assertEquals("1001", sent["userId"])
        assertEquals("Great view!", sent["commentContent"])
        assertEquals(listOf("Great view!"), page.adapter.data.map { it.commentContent })
    }
}

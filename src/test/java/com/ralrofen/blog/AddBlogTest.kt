/*
 * Tests the blog editor from start to finish. Each test signs in as user 1002, opens the editor
 * through the router, fills fields found by view name and taps POST. Posting does not reach the
 * server straight away: runPostService takes the service intent the editor started and runs
 * PostBlogService by hand. Only after that can the test read serverBlogs, the server's post store,
 * to see what was sent.
 */
package com.ralrofen.blog

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.blog.new_blog.AddBlogActivity2
import com.ralrofen.blog.service.PostBlogService
import com.ralrofen.blog.ui.detail.BlogDetailActivity
import com.ralrofen.common.activity.photo.GalleryActivity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.discover.signIn
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Bob writes two posts (one with a tag); PostBlogService sends them. He edits a post from its page. */
class AddBlogTest : AppTest() {

    /**
     * Opens a fresh editor through the router, types the title and body, and taps POST. The
     * assertion stops the test early if the route opened some other screen.
     */
    private fun write(title: String, text: String, tag: String?) {
        go("/blog/addBlog2", stage.app)
        stage.idleFor(1000)
        assertTrue("editor, not ${stage.current}", stage.current is AddBlogActivity2)
        stage.type("et_title", title)
        stage.type("et_nacho_content", text)
        // The tag is found by its quoted label, so the tag passed in must match the chip's text
        // exactly, for example "#travel".
        if (tag != null) stage.click("\"$tag\"")
        stage.click("\"POST\"")
    }

    /** Runs the service the editor started, as the system would. */
    private fun runPostService() {
        // Takes the next service intent the shadow application recorded and checks it is
        // PostBlogService, so a missing or different start fails here rather than in a later
        // assertion.
        val intent = shadowOf(app).nextStartedService
        assertEquals(PostBlogService::class.java.name, intent.component?.className)
        // Robolectric does not run started services on its own, so the service is built from that
        // intent and its start command is called directly.
        Robolectric.buildService(PostBlogService::class.java, intent).create().startCommand(0, 1)
        stage.idleFor(1500)
    }

    @Test
    fun writesTwoPostsOneWithATag() {
        signIn("1002")
        // The editor is opened straight away, so the user is marked as already having a blog.
        UserManager.getInstance().user?.existBlog = 1
        // Clears the saved tag list left by earlier tests so that the tags offered start from a
        // known state.
        SharedPreferenceUtil.remove("key_blog_tag_list")

        // blank title and text: POST stays disabled, nothing sent
        write("   ", "   ", null)
        // Titles and text made only of spaces count as empty, so POST stays disabled and no
        // service is started.
        assertFalse(stage.find("\"POST\"")!!.isEnabled)
        assertTrue(stage.current is AddBlogActivity2)
        // The blank editor is closed by hand so that the next write() starts from a new editor
        // instance.
        stage.current!!.finish()
        stage.settle()

        write("Sunday hike", "Up the hill and back before lunch.", "#travel")
        runPostService()
        val hike = serverBlogs.last { it["title"] == "Sunday hike" }
        assertEquals("1002", hike["userId"])
        assertEquals("Up the hill and back before lunch.", hike["content"])
        // Tags arrive as a list of maps; only each map's "descr" is compared.
        assertEquals(listOf("#travel"), (hike["hashtag"] as List<*>).map { (it as Map<*, *>)["descr"] })

        write("Rainy day reads", "Two novels and a pot of tea.", null)
        runPostService()
        assertTrue(serverBlogs.any { it["title"] == "Rainy day reads" && it["userId"] == "1002" })
        // Every locally cached copy of the second post must have state 2 once the service has run.
        assertTrue(PostBlogService.cacheBlogList.list.filter { it.title == "Rainy day reads" }.all { it.state == 2 })
    }

    @Test
    fun editsAPostFromItsPage() {
        signIn("1002")
        // serverPost stores "Posted by a test." as the body, which the last assertion checks is
        // left alone.
        serverPost("bEdit", "1002", "Old title")
        go("/blog/blogDetail", stage.app) { withString("key_blog_id", "bEdit") }
        stage.idleFor(1500)
        // The detail screen's menu view is private, so reflection opens it to tap it.
        val menu = BlogDetailActivity::class.java.getDeclaredField("rightMenu").apply { isAccessible = true }
        (menu.get(stage.current) as android.view.View).performClick()
        stage.settle()
        stage.click("\"Edit\"")
        stage.idleFor(1000)
        assertTrue("editor, not ${stage.current}", stage.current is AddBlogActivity2)
        assertEquals("Old title", (stage.find("et_title") as android.widget.TextView).text.toString())
        stage.type("et_title", "New title")
        stage.click("\"POST\"")
        runPostService()
        // single() also checks that editing replaced the post with id "bEdit" and did not add a
        // second copy.
        assertEquals("New title", serverBlogs.single { it["blogId"] == "bEdit" }["title"])
        assertEquals("Posted by a test.", serverBlogs.single { it["blogId"] == "bEdit" }["content"])
    }

    @Test
    fun backingOutWithOnePhotoAsksBeforeDiscarding() {
        signIn("1002")
        // Granting both the older and the newer image-read permission lets the gallery open on
        // either kind of API level.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, "android.permission.READ_MEDIA_IMAGES")
        go("/blog/addBlog2", stage.app)
        stage.idleFor(1000)
        val editor = stage.current as AddBlogActivity2

        // the add tile opens the gallery, which hands back one photo
        val grid = stage.find("photos_recycle") as RecyclerView
        // Measures and lays out the photo grid at an exact 1080 by 2000, so its first view holder
        // exists before it is tapped.
        grid.measure(1080 or (1 shl 30), 2000 or (1 shl 30)); grid.layout(0, 0, 1080, 2000)
        // Position 0 is the add tile, which opens GalleryActivity.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        stage.settle()
        val photo = File.createTempFile("blog", ".jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val gallery = stage.current as GalleryActivity
        // Returns one asset under "selected_assets", just as the gallery would, before finishing
        // it.
        gallery.setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra("selected_assets", arrayListOf(AssetEntity(0L, photo.path, 1))))
        gallery.finish()
        stage.idleFor(500)
        // The photo's delete button appearing shows that the editor took the result.
        assertTrue(stage.current === editor)
        assertTrue(stage.find("ivDeleteVideo") != null)

        // back with only the photo: the discard question, and CANCEL keeps the editor and its photo
        stage.back()
        // With a photo attached, back asks first instead of closing the editor.
        assertTrue(stage.find("\"ARE YOU SURE YOU WANT TO DISCARD YOUR POST?\"") != null)
        assertFalse(editor.isFinishing)
        stage.click("\"CANCEL\"")
        assertTrue(stage.current === editor)
        assertFalse(editor.isFinishing)
        assertTrue(stage.find("ivDeleteVideo") != null)

        // The second back leads to the same question; DISCARD closes the editor this time.
        stage.back()
        stage.click("\"DISCARD\"")
        assertTrue(editor.isFinishing || editor.isDestroyed)
    }
}

/*
 * Drives the show-off-your-pics section from the list to the detail screen. Posting goes through
 * the add form, a gallery result passed in by reflection, and the photo crop screen and back, then
 * the story and brand fields and Send. User 1012 is marked verified and approved, posts two
 * pictures, and reopens the list to find them newest first. The newest one then gets a comment and
 * an up-vote, and both are checked in the store bags. The finally block resets the user flags and
 * removes this user's posts, album entries, comments and likes.
 */
package com.ralrofen.module_center

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.activity.photo.EditPhotoActivity
import com.ralrofen.common.data.entity.ShowOffPicsEntity
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.module_center.showoff.ShowOffYourPicsActivity
import com.ralrofen.module_center.showoff.ShowOffYourPicsAddActivity
import com.ralrofen.module_center.showoff.ShowOffYourPicsDetailActivity
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Show off your pics: Leo sees the posts, shows off two pics, finds them in the list, comments on one and up-votes it. */
class ShowOffYourPicsTest : AppTest() {

    /**
     * The signed-in user for the whole test; the cleanup matches records on this id.
     */
    private val me = "1012"

    /**
     * Only valid while the list screen is on top; the cast fails otherwise.
     */
    @Suppress("UNCHECKED_CAST")
    private fun list(): BaseQuickAdapter<ShowOffPicsEntity, *> =
        (stage.current as ShowOffYourPicsActivity).recyclerView.adapter as BaseQuickAdapter<ShowOffPicsEntity, *>

    private fun openList() {
        go("/tabAppCenter/showOffYourPics", stage.app)
        stage.idleFor(1500)
        assertTrue(stage.current is ShowOffYourPicsActivity)
    }

    /**
     * Must be called with the list screen showing, because it taps that screen's add button. It
     * returns with the list on top again.
     */
    private fun post(brand: String, story: String, color: Int, leaveBrandEmpty: Boolean = false) {
        stage.click("tv_add")
        stage.idleFor(800)
        val form = stage.current as ShowOffYourPicsAddActivity
        // Send starts disabled before any photo is chosen.
        assertFalse(stage.find("tv_send")!!.isEnabled)
        // the gallery hands back one picture; the crop screen crops it and hands it to the form
        val photo = File.createTempFile("showoff", ".png").apply {
            // Writes a 600x800 single-colour PNG to a temp file, so the form gets a real image
            // path to load.
            outputStream().use { Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Packs the file path into an AssetEntity list under "selected_assets".
        val picks = Intent().putParcelableArrayListExtra("selected_assets", arrayListOf(AssetEntity(0L, photo.path, 1)))
        // onActivityResult is protected on Activity, so reflection calls it on the form with
        // request code 10001 and RESULT_OK.
        Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(form, 10001, Activity.RESULT_OK, picks)
        // Lets the form react and start the crop screen before the check below.
        stage.settle()
        assertTrue(stage.current is EditPhotoActivity)
        stage.idleFor(800)
        stage.click("iv_upload")
        stage.idleFor(1500)
        // Identity check: after the upload tap, the crop screen is gone and the same form instance
        // is back on top.
        assertTrue(stage.current === form)
        stage.type("et_price", story)
        if (leaveBrandEmpty) {
            // The code's own check: with a photo but no brand, Send stays off.
            assertFalse(stage.find("tv_send")!!.isEnabled)
        }
        stage.type("et_brand", brand)
        assertTrue(stage.find("tv_send")!!.isEnabled)
        stage.click("tv_send")
        stage.idleFor(3000)
        assertTrue(stage.current is ShowOffYourPicsActivity)
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun postTwoPicsAndReadThemBack() {
        val brandOne = "Omega"
        val storyOne = "A Speedmaster for my 40th birthday."
        val brandTwo = "Louis Vuitton"
        val storyTwo = "The bag I carried on every trip this year."
        // Leo is an approved, verified member (commenting asks for that), on the server as in the app.
        store.users[me]!!["verified"] = 1
        store.users[me]!!["approved"] = 1
        signIn(me)
        try {
            openList()
            // The store already holds a Rolex post by user 1008; finding it shows the list loaded
            // before anything is posted.
            assertTrue(list().data.any { it.brand == "Rolex" && it.userData.userId == "1008" })

            post(brandOne, storyOne, Color.BLUE, leaveBrandEmpty = true)
            post(brandTwo, storyTwo, Color.GREEN)

            // Reopening gives a fresh load that includes both new posts.
            stage.closeAll()
            openList()
            val rows = list().data
            // The post sent second is listed first, so the list is newest first.
            assertEquals(listOf(brandTwo, brandOne), rows.take(2).map { it.brand })
            assertEquals(listOf(storyTwo, storyOne), rows.take(2).map { it.about })
            // A non-empty url shows that each post kept its uploaded picture.
            assertTrue(rows.take(2).all { it.userData.userId == me && it.url.isNotEmpty() })

            // the details of the newest one: a comment and an up-vote
            val rv = (stage.current as ShowOffYourPicsActivity).recyclerView
            // Robolectric does not lay out views by itself. The list is measured with EXACTLY
            // specs (1 shl 30) at 1080x4000 and laid out, so row 0 has a view holder to click.
            rv.measure(1080 or (1 shl 30), 4000 or (1 shl 30)); rv.layout(0, 0, 1080, 4000)
            ShadowLooper.idleMainLooper()
            rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            stage.idleFor(1500)
            assertTrue(stage.current is ShowOffYourPicsDetailActivity)
            assertEquals("Brand: $brandTwo", (stage.find("tvBrandContent") as TextView).text.toString())
            assertEquals(storyTwo, (stage.find("tvContent") as TextView).text.toString())
            // Post is off while the comment box is empty.
            assertFalse(stage.find("tv_post")!!.isEnabled)
            stage.type("et_comment", "Looks great on you!")
            assertTrue(stage.find("tv_post")!!.isEnabled)
            stage.click("tv_post")
            stage.idleFor(1500)
            // With one comment the title reads the singular "1 Comment".
            assertEquals("1 Comment", (stage.find("tv_comment_title") as TextView).text.toString())
            assertEquals(listOf("Looks great on you!"), (stage.current as ShowOffYourPicsDetailActivity).commentsAdapter.data.map { it.commentContent })
            stage.click("ivUpVote")
            stage.idleFor(1000)
            assertEquals("1", (stage.find("tvMatch") as TextView).text.toString())

            // the server kept both
            val attachId = rows[0].attachId
            @Suppress("UNCHECKED_CAST")
            val comments = store.bag("photoComments") { mutableListOf<MutableMap<String, Any?>>() } as MutableList<MutableMap<String, Any?>>
            assertEquals(listOf("Looks great on you!"), comments.filter { it["attachId"] == attachId }.map { it["commentContent"] })
            // orEmpty() turns a missing like set into a failed assertion instead of a null error.
            assertTrue(me in store.bag("photoLikes") { HashMap<String, MutableSet<String>>() }[attachId].orEmpty())
        } finally {
            store.users[me]!!["verified"] = 0
            store.users[me]!!.remove("approved")
            @Suppress("UNCHECKED_CAST")
            val posts = store.bag("showOffPosts") { mutableListOf<MutableMap<String, Any?>>() } as MutableList<MutableMap<String, Any?>>
            // Collects and removes this user's posts while holding the list's lock, so the
            // collected ids are exactly the removed ones. Those ids then clear album entries,
            // comments and likes.
            val mine = synchronized(posts) { posts.filter { it["userId"] == me }.map { it["attachId"].toString() }.also { ids -> posts.removeAll { it["attachId"] in ids } } }
            // as? and ?. skip this step when the user has no album list.
            @Suppress("UNCHECKED_CAST")
            (store.users[me]?.get("luxuryAlbum") as? MutableList<MutableMap<String, Any?>>)?.removeAll { it["attachId"]?.toString() in mine }
            @Suppress("UNCHECKED_CAST")
            (store.bag("photoComments") { mutableListOf<MutableMap<String, Any?>>() } as MutableList<MutableMap<String, Any?>>).removeAll { it["attachId"] in mine }
            store.bag("photoLikes") { HashMap<String, MutableSet<String>>() }.keys.removeAll(mine.toSet())
        }
    }
}

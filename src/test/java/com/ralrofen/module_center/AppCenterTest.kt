/*
 * Checks the app center against the server's store: the tiles the fragment lists, where two of the
 * tiles lead, a rating posted from RateAppCenterActivity, a like from the review list, and a
 * refused save of the user's app list. Reviews live in the store's appCenterReviews bag as maps
 * with appCenterId, score, content and voters. The rating test signs in as 1001 to post and then
 * as 1002 to like, so the like comes from someone other than the author.
 */
package com.ralrofen.module_center

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.AppCenterEntity
import com.ralrofen.common.manager.AppCenterManager
import com.ralrofen.discover.host
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.module_center.showoff.ShowOffYourPicsActivity
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.EditProfileActivity
import com.willy.ratingbar.ScaleRatingBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** The app center's tiles come from the server; Alice rates an app and Bob likes her review. */
class AppCenterTest : AppTest() {

    /**
     * A list of review maps, looked up in the store on every use.
     */
    @Suppress("UNCHECKED_CAST")
    private val reviews get() = store.bag("appCenterReviews") { mutableListOf<MutableMap<String, Any?>>() }

    /**
     * The activity is started from the application context, which needs FLAG_ACTIVITY_NEW_TASK;
     * the extras are applied to the intent before it is sent.
     */
    private fun open(cls: Class<*>, extras: Intent.() -> Unit) {
        stage.app.startActivity(Intent(stage.app, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply(extras))
        stage.settle()
        stage.idleFor(1500)
    }

    @Test
    fun tilesRatingAndReviewLike() {
        signIn("1001")
        val home = host(AppCenterFragment())
        stage.idleFor(2000)
        @Suppress("UNCHECKED_CAST")
        val tiles = (home.requireView().findViewById<RecyclerView>(R.id.app_list).adapter as BaseQuickAdapter<AppCenterEntity, *>).data
        assertTrue("tiles from the server", tiles.any { it.id == 8 })
        // Every tile the app maps is offered, the drift bottle and the first-date ideas among them.
        assertTrue(tiles.any { it.id == AppCenterManager.APP_CENTER_DRIFT_BOTTLE } && tiles.any { it.id == 25 })
        // The Favorite music tile opens Edit profile (its music editor built once).
        stage.click("\"Favorite music\"")
        stage.idleFor(2000)
        assertTrue(stage.current is EditProfileActivity)
        stage.closeAll()

        // Removes reviews left on app 8, so single() below finds exactly the one this test posts.
        reviews.removeAll { it["appCenterId"] == 8 }
        open(RateAppCenterActivity::class.java) {
            putExtra("APP_CENTER_ITEM_ID", 8)
            putExtra(RateAppCenterActivity.RATE_APP_CENTER_OPEN_FROM, RateAppCenterActivity.OPEN_FROM_APP_CENTER_LIST)
        }
        val bar = stage.current!!.findViewById<ScaleRatingBar>(R.id.simpleRatingBar)
        // The bar gets a 500 by 50 size before the touch, so the touch position has a width to be
        // read against.
        bar.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY))
        bar.layout(0, 0, 500, 50)
        val now = SystemClock.uptimeMillis()
        // A single ACTION_UP at x 495 of 500, near the right end; the score check below expects 5
        // stars from it.
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 495f, 20f, 0))
        stage.type("etContent", "Helps a lot")
        stage.click("\"POST\"")
        stage.idleFor(1500)
        // single() also fails if the post reached the store twice.
        val review = reviews.single { it["appCenterId"] == 8 }
        assertEquals(5, review["score"])
        assertEquals("Helps a lot", review["content"])

        stage.closeAll()
        signIn("1002")
        open(AppCenterReviewListActivity::class.java) { putExtra(AppCenterReviewListActivity.APP_CENTER_ITEM_ID, 8) }
        stage.click("ic_like")
        stage.idleFor(1500)
        // review is the map held in the store, so Bob's like is checked on it directly; voters
        // holds user ids.
        assertEquals(setOf("1002"), review["voters"])
    }

    @Test
    fun showOffTileIsNamedForItsPage() {
        signIn("1001")
        host(AppCenterFragment())
        stage.idleFor(2000)
        // The show-off tile carries its own name, not the member luxuries one, and opens its page.
        stage.click("\"Show Off Your Pics\"")
        stage.idleFor(1500)
        assertTrue(stage.current is ShowOffYourPicsActivity)
    }

    @Test
    fun refusedAppListSaveKeepsTheListAndSaysWhy() {
        signIn("1001")
        // The user's list still holds an app the server no longer offers, so the server refuses the save.
        val before = listOf(AppCenterManager.localCenterList.first { it.id == 8 }, AppCenterEntity("Old app", jumpType = 99))
        AppCenterManager.getInstance().myAppList = before
        try {
            open(EditAppCenterActivity::class.java) {}
            // Deleting a tile gives the save a changed list to send.
            stage.click("appDelete")
            stage.click("\"SAVE\"")
            stage.idleFor(1500)
            // The list still equals the one set before the screen opened, and the toast carries
            // the server's reason.
            assertEquals(before, AppCenterManager.getInstance().myAppList)
            assertEquals("No such app: 99", ShadowToast.getTextOfLatestToast())
        } finally {
            // Resets the shared manager, so later tests do not start with this list.
            AppCenterManager.getInstance().myAppList = emptyList()
        }
    }
}

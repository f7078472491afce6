/*
 * Drives the short-video feed and a status-bar inset helper, checking results against the
 * in-memory server store. The feed test seeds one video moment at the head of the store's
 * "moments" list and routes to the feed. It then reads the pager adapter's rows, posts through the
 * comment dialog, and checks both the stored moment's own comments list and the dialog's list
 * adapter. The second test works on a bare view: it applies a fixed top inset twice and checks the
 * resulting margin.
 */
package com.ralrofen.moment

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.libs.insets.WindowInsetsEdge
import com.ralrofen.libs.insets.fixInsetsByMargin
import com.ralrofen.moment.tiktok_video.adapter.TiktokCommentsAdapter
import com.ralrofen.moment.tiktok_video.adapter.TiktokVideoPageAdapter
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The short-video feed (/moment/tiktokVideo) and a comment posted from its comment dialog. */
class TiktokVideoTest : AppTest() {

    /**
     * Returns the store's "moments" bag, and the lambda creates an empty mutable list only when
     * the bag is absent; adding to it before the route is what seeds the feed.
     */
    private fun moments() = store.bag("moments") { mutableListOf<MutableMap<String, Any?>>() }

    /**
     * Runs before each test, so both tests start signed in as user 1001.
     */
    @Before
    fun alice() = signIn("1001")

    @Test
    fun feedListsVideoMomentsAndTakesAComment() {
        // The clip map is kept by reference because the comment check later reads its own
        // "comments" list, so the post has to land in this same object. timelineDate is in
        // seconds, milliseconds divided by 1000.
        val clip = mutableMapOf<String, Any?>("timelineId" to "tv1", "userId" to "1002", "timelineType" to "18", "timelineDes" to "Surf clip",
            "timelineDate" to System.currentTimeMillis() / 1000, "likedBy" to mutableSetOf<String>(), "comments" to mutableListOf<Any>(),
            "attachments" to listOf(mapOf("id" to "tv1a", "url" to "https://img/tv1.jpg", "video" to mapOf("url" to "https://img/tv1.mp4", "duration" to 12))))
        // Index 0 puts the clip ahead of any seeded moments, which is why the first row is
        // expected to be "tv1".
        moments().add(0, clip)
        go("/moment/tiktokVideo", app)
        stage.follow()
        stage.idleFor(1500)
        // Rows are read from the ViewPager2 adapter's data rather than from views, so pages not on
        // screen are counted too.
        val rows = ((stage.find("vp_video_page") as ViewPager2).adapter as TiktokVideoPageAdapter).dataList
        assertEquals("tv1", rows.first().timelineId)
        // Every row must be one of the two timeline types the feed admits; a moment of any other
        // type reaching the feed fails here.
        assertTrue(rows.all { it.timelineType == "18" || it.timelineType == "33" })

        // The idle gives the comment dialog time to open before its views are clicked.
        stage.click("iv_comment")
        stage.idleFor(1000)
        stage.click("ll_post")
        stage.type("et_comment", "Nice wave")
        stage.click("tv_post")
        stage.idleFor(1500)
        @Suppress("UNCHECKED_CAST")
        assertEquals("Nice wave", (clip["comments"] as List<Map<String, Any?>>).single()["commentContent"])
        // Then the dialog's own list must show that one comment and nothing else.
        val shown = ((stage.find("rv_list") as RecyclerView).adapter as TiktokCommentsAdapter).data
        assertEquals(listOf("Nice wave"), shown.map { it.commentContent })
    }

    /** A bar moved clear of the status bar by margin (as the feed's toolbar) moves once, however often the insets come. */
    @Test
    fun barMarginTakesTheStatusBarOnce() {
        // The inset handling is attached before the view has a parent or layout params.
        val bar = View(app)
        bar.fixInsetsByMargin(WindowInsetsEdge.HEADER)
        val root = FrameLayout(app).apply { addView(bar, FrameLayout.LayoutParams(100, 10)) }
        // A 63 px status-bar inset on the top edge only, so the expected top margin is also 63.
        val insets = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 63, 0, 0)).build()
        // Two full measure, layout and dispatch rounds: if each dispatch added the inset again,
        // the margin would be 126 instead of 63.
        repeat(2) {
            // 1 shl 30 is View.MeasureSpec.EXACTLY, so the root is measured at exactly 1080 by
            // 1920 before the insets come.
            root.measure(1080 or (1 shl 30), 1920 or (1 shl 30)); root.layout(0, 0, 1080, 1920)
            ViewCompat.dispatchApplyWindowInsets(bar, insets)
        }
        assertEquals(63, (bar.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
    }
}

/*
 * Exercises moment feeds, posting, details, comments, polls and luxury posts end to end, checking
 * results in the store's "moments" bag. Screens are opened by route or hosted as fragments. Stage
 * calls drive them, and the store's maps are read back afterwards. Posting follows a fixed path:
 * the post screen asks to start PostMomentService, and runPostService takes that recorded start,
 * checks its class, runs the service and waits so the upload lands in the store. Each test starts
 * signed in as 1001 through the @Before method. Several tests remove the moments, comments or
 * flags they add in finally blocks, so that other tests' exact list checks still hold.
 */
package com.ralrofen.moment

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.LuxyCaption
import com.ralrofen.common.data.entity.LuxyCaptionWithPicture
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.router.go
import com.ralrofen.discover.host
import com.ralrofen.discover.keep
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.moment.entity.CacheLuxury
import com.ralrofen.moment.event.MomentStateEvent
import com.ralrofen.moment.new_moment.AddMomentActivity2
import com.ralrofen.moment.service.PostLuxuryService
import com.ralrofen.moment.service.PostMomentService
import com.ralrofen.moment.ui.add.AddLuxuryActivity
import com.ralrofen.moment.ui.detail.MomentDetailActivity
import com.ralrofen.moment.ui.merge.AllFragment
import com.ralrofen.moment.ui.merge.LuxuryFragment
import com.ralrofen.moment.ui.merge.VideoFragment
import com.ralrofen.moment.ui.moments.HashTagMomentsActivity
import com.ralrofen.profile.activity.UserProfileActivity
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/** Moments through their screens, PostMomentService and the stand-in server. */
class MomentTest : AppTest() {

    /**
     * The maps are live store entries, so in-place changes such as comments, likedBy and votes
     * show without refetching.
     */
    private fun moments() = store.bag("moments") { mutableListOf<MutableMap<String, Any?>>() }

    /**
     * Ids are kept in adapter order, so equality checks on the result also check ordering.
     */
    private fun ids(fragment: BaseListFragment<TimeLineEntity>) = fragment.adapter.data.map { it.timelineId }

    /** Loads [fragment]'s list on a host, then hides the host window so later stage clicks reach only the opened screens. */
    private fun feed(fragment: BaseListFragment<TimeLineEntity>) = host(fragment).also {
        // Waits for the first page before hiding; hiding the decor view leaves the fragment and
        // its adapter data readable.
        stage.idleFor(1500)
        it.requireActivity().window.decorView.visibility = android.view.View.GONE
    }

    /**
     * A small non-empty file with a .jpg name, enough for the upload to send bytes.
     */
    private fun photo() = File.createTempFile("moment", ".jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }

    /** Runs the PostMomentService start the screen asked for. */
    private fun runPostService() {
        // Takes the oldest service start Robolectric recorded, so each screen's post pairs with
        // one call here, in order.
        val intent = shadowOf(app).nextStartedService
        assertEquals(PostMomentService::class.java.name, intent.component?.className)
        // Robolectric only records startService, so the service is built and driven directly;
        // startCommand passes flags 0 and start id 1 to onStartCommand.
        Robolectric.buildService(PostMomentService::class.java, intent).create().startCommand(0, 1)
        stage.idleFor(2000)
    }

    /** Writes [text] (then picks the hashtag [tag]) with one photo on the post screen and posts it; answers the new moment on the server. */
    private fun post(text: String, tag: String? = null): MutableMap<String, Any?> {
        // The hashtags on offer, as the main screen loads them at start.
        TypeConfig.getInstance().updateTypeConfig()
        stage.idleFor(1000)
        go("/moment/addMoment2", app)
        stage.follow()
        stage.idleFor(500)
        (stage.current as AddMomentActivity2).selectedAssetList.add(AssetEntity(photo().path))
        stage.type("et_nacho_content", text)
        // The hashtag is tapped by its visible text, which is only there if updateTypeConfig above
        // has loaded the tags.
        tag?.let { stage.click("\"$it\"") }
        stage.click("\"POST\"")
        runPostService()
        // Matched by prefix because a picked hashtag becomes part of the stored text, e.g. "Ramen
        // night" is stored containing "#food".
        return moments().first { it["timelineDes"].toString().startsWith(text) }
    }

    /**
     * Runs before every test, so each one starts signed in as 1001.
     */
    @Before
    fun alice() = signIn("1001")

    @Test
    fun feedShowsAllLuxuryVideoAndHashtagMoments() {
        assertTrue(ids(feed(AllFragment())).containsAll(listOf("m1", "m2", "m3")))
        val luxury = feed(LuxuryFragment()).adapter.data
        // Every row of the luxury feed must have type "30", and m4 must be among them.
        assertTrue(luxury.any { it.timelineId == "m4" } && luxury.all { it.timelineType == "30" })
        // Adds video moment v1 from 1002, dated now in seconds, with one attachment carrying a
        // video url and duration.
        moments() += mutableMapOf("timelineId" to "v1", "userId" to "1002", "timelineType" to "18", "timelineDes" to "Clip",
            "timelineDate" to System.currentTimeMillis() / 1000, "likedBy" to mutableSetOf<String>(), "comments" to mutableListOf<Any>(),
            "attachments" to listOf(mapOf("id" to "v1a", "url" to "https://img/v1.jpg", "video" to mapOf("url" to "https://img/v1.mp4", "duration" to 12))))
        // Exact and ordered: v1 first, then m6, and no other video moment may be listed.
        assertEquals(listOf("v1", "m6"), ids(feed(VideoFragment())))
        // a moment posted with the #food tag carries it in its text; the tag's page lists only that moment
        val food = post("Ramen night", "#food")
        @Suppress("UNCHECKED_CAST")
        val tag = (food["hashtags"] as List<Map<String, Any?>>).single()
        assertEquals("#food", tag["descr"])
        assertTrue(food["timelineDes"].toString().contains("#food"))
        // The tag page is keyed by the stored hashtag id, converted to Long; the title is only
        // display text.
        go("/moment/hashTagMoments", app) { withLong("moment/hashTagMoments/id", tag["id"].toString().toLong()); withString("moment/hashTagMoments/title", "#food") }
        stage.follow()
        stage.idleFor(1500)
        val tagged = (stage.current as HashTagMomentsActivity).supportFragmentManager.fragments.filterIsInstance<AllFragment>().single()
        // Exact list: only the moment just posted may carry this tag id.
        assertEquals(listOf(food["timelineId"]), ids(tagged))
    }

    @Test
    fun videoMomentWithoutAttachmentsIsListed() {
        // a type "33" video moment that comes with no attachments (and no poll options)
        moments() += mutableMapOf("timelineId" to "v33", "userId" to "1002", "timelineType" to "33", "timelineDes" to "Clip to come",
            "timelineDate" to System.currentTimeMillis() / 1000, "likedBy" to mutableSetOf<String>(), "comments" to mutableListOf<Any>(),
            "attachments" to emptyList<Any>())
        try {
            // Bob's All feed asks for every type (the moments tab's type list leaves out "33"); its first row is bound
            val all = feed(AllFragment().apply { arguments = android.os.Bundle().apply { putInt("key_profile_id", 1002) } })
            assertEquals("v33", ids(all).first())
            // A non-null holder just after the headers shows the first row was bound even though
            // its attachments are empty.
            assertTrue(all.rvList.findViewHolderForAdapterPosition(all.adapter.headerLayoutCount) != null)
        } finally {
            moments().removeAll { it["timelineId"] == "v33" }
        }
    }

    @Test
    fun postedMomentsShowInTheFeedCommentAndDelete() {
        // Two posts, each followed by one service run inside post().
        val first = post("First moment with a photo")
        val second = post("Second moment with a photo")
        @Suppress("UNCHECKED_CAST")
        val picture = (first["attachments"] as List<Map<String, Any?>>).single()
        // the photo is kept and served at the stand-in's own address
        assertTrue(java.net.URL(picture["url"].toString()).readBytes().isNotEmpty())
        assertTrue(ids(feed(AllFragment())).containsAll(listOf(first["timelineId"], second["timelineId"])))

        go("/moment/momentDetail", app) { withString("key_moment_id", first["timelineId"].toString()) }
        stage.follow()
        stage.idleFor(1500)
        // A whitespace-only comment must not be stored, and the empty-comments text must still
        // show afterwards.
        stage.type("et_comment", "   ")
        stage.click("tv_post")
        stage.idleFor(1000)
        assertTrue((first["comments"] as List<*>).isEmpty())
        assertTrue(stage.find("\"Be the first to comment.\"") != null)
        stage.type("et_comment", "Lovely view")
        stage.click("tv_post")
        stage.idleFor(1500)
        @Suppress("UNCHECKED_CAST")
        assertEquals("Lovely view", (first["comments"] as List<Map<String, Any?>>).single()["commentContent"])

        go("/moment/momentDetail", app) { withString("key_moment_id", second["timelineId"].toString()) }
        stage.follow()
        stage.idleFor(1500)
        val detail = stage.current as MomentDetailActivity
        // The delete dialog is opened directly on the loaded timeLine instead of through a menu
        // tap.
        detail.deleteDialog(detail.timeLine)
        // The dialog's window attaches on the next frame.
        stage.settle()
        stage.click("\"YES\"")
        stage.idleFor(1500)
        // Confirming with YES must remove the second moment from the store.
        assertFalse(moments().any { it["timelineId"] == second["timelineId"] })
    }

    @Test
    fun likeInTheDetailsPhotoPreviewLikesTheMoment() {
        go("/moment/momentDetail", app) { withString("key_moment_id", "m1") }
        stage.follow()
        stage.idleFor(1500)
        // iv opens the photo preview; settle lets it attach before its like title is tapped.
        stage.click("iv")
        stage.settle()
        stage.click("tv_like_title")
        stage.idleFor(1500)
        assertTrue("1001" in moments().first { it["timelineId"] == "m1" }["likedBy"] as Set<*>)
        // Also checks that the tap did not open the delete confirmation instead.
        assertTrue(stage.find("\"Delete this moment?\"") == null)
    }

    @Test
    fun detailOpenedWithTheMomentAloneLoadsItsComments() {
        // the moment handed over whole, as a feed row does, without its id on the side
        val m1 = ApiService.api.getTimelineById("m1").blockingFirst().data!!
        ApiService.api.addTimelineComment("m1", "Great light up there", null).blockingFirst()
        try {
            go("/moment/momentDetail", app) { withString("key_moment_entity", JsonUtil.toJson(m1)) }
            stage.follow()
            stage.idleFor(1500)
            val detail = stage.current as MomentDetailActivity
            assertTrue(detail.commentsAdapter.data.any { it.commentContent == "Great light up there" })
        } finally {
            @Suppress("UNCHECKED_CAST")
            (moments().first { it["timelineId"] == "m1" }["comments"] as MutableList<MutableMap<String, Any?>>)
                .removeAll { it["commentContent"] == "Great light up there" }
        }
    }

    @Test
    fun replyAuthorsProfileOpensByTheRepliersOwnHiddenFlag() {
        // Frank (1006) hides his profile and comments on Dave's moment; Bob, who does not hide his, replies to him
        val restore = keep("1006", "hidden")
        store.users["1006"]!!["hidden"] = 1
        // cBob's atCommentId points at cFrank, which makes it a reply to Frank's comment.
        moments() += mutableMapOf("timelineId" to "mReply", "userId" to "1004", "timelineType" to "2", "timelineDes" to "Who climbs?",
            "timelineDate" to System.currentTimeMillis() / 1000, "likedBy" to mutableSetOf<String>(), "attachments" to emptyList<Any>(),
            "comments" to mutableListOf<Any>(
                mutableMapOf("commentId" to "cFrank", "userId" to "1006", "commentContent" to "Me!", "created" to 1L, "atCommentId" to ""),
                mutableMapOf("commentId" to "cBob", "userId" to "1002", "commentContent" to "Me too", "created" to 2L, "atCommentId" to "cFrank")))
        try {
            go("/moment/momentDetail", app) { withString("key_moment_id", "mReply") }
            stage.follow()
            stage.idleFor(1500)
            assertTrue(stage.current is MomentDetailActivity)
            // "view more" unfolds the reply
            stage.click("tvExpand")
            stage.settle()
            // tapping Bob's avatar in the reply opens his profile
            stage.click("ivAvatar")
            stage.idleFor(1500)
            // The profile opens even though Frank, who is replied to, is hidden, so the flag
            // checked is Bob's own.
            assertTrue(stage.current is UserProfileActivity)
        } finally {
            moments().removeAll { it["timelineId"] == "mReply" }
            restore()
        }
    }

    @Test
    fun eventsFromOtherScreensWhileTheMomentFailedToLoad() {
        // m-none is not in the store, so the screen's load of the moment fails.
        go("/moment/momentDetail", app) { withString("key_moment_id", "m-none") }
        stage.follow()
        stage.idleFor(1500)
        // the moment could not be had; other screens then like m1 and block Bob
        EventBusHelper.post(MomentStateEvent(TimeLineEntity(timelineId = "m1"), 1001))
        EventBusHelper.post(UpdateUserStateEvent(userId = "1002", isBlocked = 1))
        stage.settle()
        // neither fails in this screen (the bus logs a handler that throws, and goes on)
        assertTrue(ShadowLog.getLogsForTag("EventBus").none { "MomentDetailActivity" in it.msg })
    }

    @Test
    fun detailWhoseCommentsFailToLoadShowsTheErrorToRetry() {
        // a moment deleted on the server after the feed listed it: its comments cannot be had
        val gone = ApiService.api.getTimelineById("m1").blockingFirst().data!!.apply { timelineId = "m-gone" }
        // The entity is handed over whole with a changed id, so the screen has content but its
        // comment request for m-gone fails.
        go("/moment/momentDetail", app) { withString("key_moment_entity", JsonUtil.toJson(gone)) }
        stage.follow()
        stage.idleFor(1500)
        assertTrue(stage.find("\"Something went wrong. Tap to try again.\"") != null)
    }

    @Test
    fun pollIsPostedAndVotedOn() {
        go("/moment/addPoll", app)
        stage.follow()
        stage.idleFor(500)
        stage.type("askQuestionEt", "Coffee or tea?")
        stage.type("votingInput[0]", "Coffee")
        stage.type("votingInput[1]", "Tea")
        stage.click("\"POST\"")
        runPostService()
        val poll = moments().first { it["timelineDes"] == "Coffee or tea?" }
        // The store records the poll as type "31".
        assertEquals("31", poll["timelineType"])

        go("/moment/momentDetail", app) { withString("key_moment_id", poll["timelineId"].toString()) }
        stage.follow()
        stage.idleFor(1500)
        (stage.find("rv_poll_list") as RecyclerView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        stage.idleFor(1500)
        // Position 1 in the poll list is the second option, Tea; its votes must be exactly {1001}.
        @Suppress("UNCHECKED_CAST")
        val tea = (poll["pollOptions"] as List<Map<String, Any?>>)[1]
        assertEquals(setOf("1001"), tea["votes"])
    }

    @Test
    fun luxuryMomentIsPostedAndShown() {
        // the feed's add button opens the luxury post screen
        feed(LuxuryFragment()).requireView().findViewById<android.view.View>(R.id.imgAddMoment).performClick()
        stage.follow()
        assertTrue(stage.current is AddLuxuryActivity)
        var answer = ""
        val picture = LuxyCaptionWithPicture(data = mutableListOf(LuxyCaption(0.5f, 0.5f, "#yacht")), path = photo().path)
        // Posts through the service's static call, not the screen's button; the callback is only
        // waited for by idling 2000 ms, so answer stays empty if it has not run by then.
        PostLuxuryService.postMoment(CacheLuxury("On the water", listOf(picture))) { answer = it }
        stage.idleFor(2000)
        assertEquals("yes", answer)
        val luxury = moments().first { it["timelineDes"] == "On the water" }
        assertEquals("30", luxury["timelineType"])
        assertTrue(ids(feed(LuxuryFragment())).contains(luxury["timelineId"]))
    }

    @Test
    fun userMomentsShowOnlyThatUsersPosts() {
        // Profile id 1002 goes as an int; the title is display text for the screen.
        go("/moment/userMoment", app) {
            withInt("key_profile_id", 1002)
            withString("key_title_name", "Bob")
        }
        stage.follow()
        stage.idleFor(1500)
        @Suppress("UNCHECKED_CAST")
        val rows = ((stage.find("rv_list") as RecyclerView).adapter as BaseQuickAdapter<TimeLineEntity, *>).data
        // Checked first, since all{} on an empty list would pass trivially.
        assertTrue(rows.isNotEmpty())
        assertTrue(rows.all { it.userId == "1002" })
    }
}

package com.ralrofen.spark

import android.view.View
import android.widget.TextView
import com.ralrofen.common.data.entity.AgeRangeEntity
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.manager.CardDataManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.discover.host
import com.ralrofen.discover.keep
import com.ralrofen.discover.like
import com.ralrofen.discover.likes
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.run.AppTest
import fragment.CardFragment
import fragment.UploadPhotoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File

/** Mia (a member, so she may rewind) swipes the spark cards of the men she looks for. */
class SparkTest : AppTest() {

    @Before
    fun mia() = signIn("1013", member = 1)

    private lateinit var cards: View

    private fun press(id: Int) {
        cards.findViewById<View>(id).performClick()
        stage.idleFor(1500)
    }

    private fun openSpark() {
        val spark = host(SparkFragment())
        stage.idleFor(2000)
        cards = (spark.childFragmentManager.findFragmentById(R.id.fl_spark_content) as CardFragment).requireView()
    }

    private fun kindOf(to: String) = likes.lastOrNull { it["from"] == "1013" && it["to"] == to }?.get("kind")

    @Test
    fun likePassAndRewind() {
        like("1002", "1013", kind = "pass")
        openSpark()
        // three taps through the spark guide, then one on the card: Bob's profile, loaded once, and back leaves it
        val views = store.views.count { it == "1013" to "1002" }
        repeat(4) { stage.swipe("sfvCard", listOf("0.5,0.5")) }
        stage.idleFor(2000)
        assertEquals(views + 1, store.views.count { it == "1013" to "1002" })
        stage.back()
        assertNull(stage.current)
        press(R.id.ivLike)
        assertEquals("like", kindOf("1002"))
        // Bob passed on her: her like is no match.
        assertFalse(("1013" to "1002") in store.matches)
        assertNull(stage.find("tvUserInfo"))
        press(R.id.ivDislike)
        assertEquals("pass", kindOf("1004"))
        assertTrue("rewind offered after a pass", cards.findViewById<View>(R.id.ivRecall).isShown)
        press(R.id.ivRecall)
        assertNull(kindOf("1004"))
    }

    @Test
    fun aLikeBothWaysShowsTheMatchDialog() {
        like("1004", "1013")
        openSpark()
        press(R.id.ivLike)
        assertTrue(("1013" to "1004") in store.matches && ("1004" to "1013") in store.matches)
        assertEquals("DAVE, 32", (stage.find("tvUserInfo") as TextView).text.toString())
    }

    /** Five users like Mia, not a member: the likes-me card shows them, and their ids stay theirs. */
    @Test
    fun theLikesMeCardLeavesTheLikersIds() {
        UserManager.getInstance().user!!.member = 0
        val likers = listOf("1001", "1002", "1004", "1006", "1007")
        likers.forEach { like(it, "1013") }
        openSpark()
        assertNotNull(cards.findViewById<View>(R.id.bt_likes_me_buy))
        assertEquals(likers, CardDataManger.instance.likedMeList.map { it.userId }.sorted())
    }

    /** With no photo, spark is the upload card: the photo picked there lands in her public album, then the cards show. */
    @Test
    fun aPhotoPickedOnTheUploadCardIsUploaded() {
        val putBack = keep("1013", "photos", "avatar")
        try {
            UserManager.getInstance().user!!.apply { photos.clear(); avatar = "" }
            val spark = host(SparkFragment())
            assertTrue(spark.childFragmentManager.findFragmentById(R.id.fl_spark_content) is UploadPhotoFragment)
            stage.runServices = true
            // what /common/addPhoto posts for the pick and crop the card asked for
            EventBusHelper.post(SelectedMutablePhotoEvent(listOf(GalleryModel(path = File("src/test/resources/media/blue-circle.png").absolutePath)),
                1, openFrom = "add_photo_from_spark_page"))
            stage.idleFor(2000)
            assertEquals(2, (store.users["1013"]!!["photos"] as List<*>).size)
            // the cards show once it is in, without leaving the page
            assertTrue(spark.childFragmentManager.findFragmentById(R.id.fl_spark_content) is CardFragment)
        } finally {
            putBack()
        }
    }

    /** No man of 60-80: the filter dialog opens; a wider age saved brings cards. */
    @Test
    fun noCardLeftOffersTheFilterAndAWiderOneBringsCards() {
        val putBack = keep("1013", "matchAge", "matchAgeMin", "matchAgeMax")
        try {
            UserManager.getInstance().user!!.matchAge = AgeRangeEntity(60, 80)
            openSpark()
            assertEquals("60 - 80", (stage.find("tv_age") as TextView).text.toString())
            stage.swipe("rsb_age", listOf("0.5,0.5", "0,0.5"))
            stage.click("bt_save")
            stage.idleFor(2000)
            assertEquals(mapOf("min" to 18L, "max" to 80L), store.users["1013"]!!["matchAge"])
            assertNotNull(stage.find("\"BOB, 35\""))
        } finally {
            putBack()
        }
    }

    /** No man of 60-80: like and pass pressed on the empty stack send nothing and do not crash. */
    @Test
    fun likeAndPassOnAnEmptyStackSendNothing() {
        val putBack = keep("1013", "matchAge", "matchAgeMin", "matchAgeMax")
        try {
            UserManager.getInstance().user!!.matchAge = AgeRangeEntity(60, 80)
            openSpark()
            val sent = likes.count { it["from"] == "1013" }
            press(R.id.ivLike)
            press(R.id.ivDislike)
            assertEquals(sent, likes.count { it["from"] == "1013" })
        } finally {
            putBack()
        }
    }
}

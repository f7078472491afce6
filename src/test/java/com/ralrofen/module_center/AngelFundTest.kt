/*
 * Drives the angel fund screens through the app-center action and checks what the server's store
 * holds afterwards. Each test keeps its record under user key 1001 in the store's angelFunds bag
 * and removes it in finally, so a failing test leaves no record for the next one.
 * fillStepsAndResubmit starts with no record and fills the three progress steps, checking Save
 * along the way. It then reads the saved fields and status 0, sets status 2 directly in the store,
 * and resubmits. The other two tests seed a record and check that Save turns off when the only
 * media is deleted or when a step-two answer is cut short.
 */
package com.ralrofen.module_center

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.widget.TextView
import com.ralrofen.common.manager.AppCenterManager
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Angel fund: Alice (verified) opens the fund from its app-center tile, fills the three
 * steps (once leaving the company name empty) and her application goes to review; once rejected,
 * she sends it again.
 */
class AngelFundTest : AppTest() {

    /**
     * Looked up in the store on every use; the lambda gives the bag's first value, an empty
     * concurrent map, and the cast gives typed access to the per-user records keyed by user id.
     */
    @Suppress("UNCHECKED_CAST")
    private val funds get() = store.bag("angelFunds") { ConcurrentHashMap<String, MutableMap<String, Any?>>() } as MutableMap<String, MutableMap<String, Any?>>

    private fun openFund() {
        // getValue throws when no action is registered under this id, so a missing mapping fails
        // the test here instead of nothing opening.
        AppCenterManager.appCenterActions.getValue(58)()
        stage.idleFor(1500)
    }

    /**
     * Fails the test if the view is missing or is not a TextView.
     */
    private fun text(id: String) = (stage.find(id) as TextView).text.toString()

    /**
     * Save is asserted enabled before the click, so a step with a missing field fails here rather
     * than the click quietly doing nothing.
     */
    private fun save() {
        assertTrue(stage.find("\"Save\"")!!.isEnabled)
        stage.click("\"Save\"")
        stage.idleFor(1500)
    }

    @Test
    fun fillStepsAndResubmit() {
        // Clears a record left by an earlier run, so the fund opens with no application at all.
        funds.remove("1001")
        try {
            signIn("1001")
            openFund()
            // With no record, neither the pending mark nor the submit button is on screen.
            assertNull(stage.find("ivPending"))
            assertNull(stage.find("btnSubmit"))

            stage.click("clProgressOne")
            stage.click("llCategory")
            stage.click("\"Tech and Software\"")
            stage.type("etProject", "Short video profiles for singles")
            stage.type("etReason", "Members meet faster when they can see and hear each other")
            stage.type("etDescription", "We match singles by the short videos they record.")
            // The gallery hands back one photo: the profile needs a photo or a video.
            val photo = File(app.cacheDir, "fund.jpg").apply {
                outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }
            // The photo is handed to the current activity as a gallery result under request code
            // 10001, as a one-item list in the selected_assets extra.
            shadowOf(stage.current!!).callOnActivityResult(10001, Activity.RESULT_OK,
                Intent().putParcelableArrayListExtra("selected_assets", arrayListOf(AssetEntity(0L, photo.path, 1))))
            // The company name is left empty: the code's own counter asks for it and Save stays off.
            assertNotNull(stage.find("\"0/50 (2 more needed)\""))
            assertFalse(stage.find("\"Save\"")!!.isEnabled)
            stage.type("etCompany", "Spark Labs")
            save()
            stage.idleFor(1500)

            stage.click("clProgressTwo")
            stage.type("etHowMuch", "A working beta with video profiles")
            stage.type("etHowLong", "Eight months, two founders full-time")
            stage.type("etUserProject", "About 300 testers every week")
            stage.click("llHaveRevenue")
            stage.click("\"No\"")
            save()

            stage.click("clProgressThree")
            stage.type("etWhyPickIdea", "Text profiles hide who people really are")
            stage.type("etWhoCompetitors", "Big swipe apps; we are the only video-first one")
            stage.type("etHowMakeMoney", "A monthly plan for unlimited video messages")
            save()

            // All three steps are in: the application is under review.
            assertNotNull(stage.find("ivPending"))
            assertEquals(app.getString(R.string.label_fund_pending_tip), text("tvTip"))
            // getValue fails the test if the three saves never reached the store.
            val fund = funds.getValue("1001")
            assertEquals("Spark Labs", fund["company_name"])
            assertEquals("Tech and Software", fund["category"])
            assertEquals("No", fund["revenue_status"])
            assertEquals("About 300 testers every week", fund["product_usage"])
            assertEquals("A monthly plan for unlimited video messages", fund["revenue_strategy"])
            // Status 0 goes with the pending tip checked above.
            assertEquals(0, fund["status"])

            // The review rejects it; reopened, the fund reads it back and offers to submit again.
            stage.closeAll()
            // The status is changed in the store after every screen is closed, so the reopened
            // fund has to read it back from the server to show the reject tip.
            fund["status"] = 2
            openFund()
            assertEquals(app.getString(R.string.label_fund_reject_tip), text("tvTip"))
            stage.click("clProgressOne")
            assertEquals("Spark Labs", text("etCompany"))
            assertEquals("Tech and Software", text("tvCategory"))
            // Back from step one to the overview, where the submit button is.
            stage.back()
            stage.click("btnSubmit")
            stage.idleFor(1500)
            // Submitting again puts the stored status back to 0, and the button goes away.
            assertEquals(0, funds.getValue("1001")["status"])
            assertEquals(app.getString(R.string.label_fund_pending_tip), text("tvTip"))
            assertNull(stage.find("btnSubmit"))
        } finally {
            funds.remove("1001")
        }
    }

    @Test
    fun removingTheOnlyVideoTurnsSaveOff() {
        // Seeded with step one already filled and a media map holding one cover and one clip; the
        // linked map keeps them in that order.
        funds["1001"] = mutableMapOf<String, Any?>("fund_id" to "af1001", "userId" to "1001", "status" to 0, "category" to "Other",
            "company_name" to "Spark Labs", "simple_words" to "Short video profiles for singles",
            "top_reason" to "Members meet faster", "description" to "We match singles by the short videos they record.",
            "url" to linkedMapOf("c1" to "https://img/cover.jpg", "v1" to "https://img/clip.mp4"))
        try {
            signIn("1001")
            openFund()
            stage.click("clProgressOne")
            // With the company name changed and the video still there, Save is on.
            stage.type("etCompany", "Spark Labs Inc")
            assertTrue(stage.find("\"Save\"")!!.isEnabled)
            // The video was the only media: once removed, there is nothing to save with the profile.
            stage.click("ivDeleteVideo")
            stage.click("\"Yes\"")
            assertFalse(stage.find("\"Save\"")!!.isEnabled)
        } finally {
            funds.remove("1001")
        }
    }

    @Test
    fun shortenedProgressAnswerTurnsSaveOff() {
        // Only the fields that step two does not touch are seeded, with an empty media map.
        funds["1001"] = mutableMapOf<String, Any?>("fund_id" to "af1001", "userId" to "1001", "status" to 0, "category" to "Other",
            "url" to LinkedHashMap<String, String>())
        try {
            signIn("1001")
            openFund()
            stage.click("clProgressTwo")
            stage.type("etHowMuch", "A working beta with video profiles")
            stage.type("etHowLong", "Eight months, two founders full-time")
            stage.type("etUserProject", "About 300 testers every week")
            stage.click("llHaveRevenue")
            stage.click("\"No\"")
            assertTrue(stage.find("\"Save\"")!!.isEnabled)
            // Cut back below ten characters, the answer is too short again.
            stage.type("etHowMuch", "A beta")
            assertFalse(stage.find("\"Save\"")!!.isEnabled)
        } finally {
            funds.remove("1001")
        }
    }
}

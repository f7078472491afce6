/*
 * Drives the fun-event list screen (CompanionFragment) and checks each action by reading the event
 * maps in the store's "companions" bag. Each test signs in, hosts the fragment, waits for its
 * first load, and then forces a layout on its RecyclerView so rows can be fetched by adapter
 * position. Those positions are shifted by the adapter's header count. Event maps are read and
 * changed in place, so a like, request or join shows up in the same map the assertions read. The
 * time-zone test changes the JVM default zone and puts it back in a finally block.
 */
package com.ralrofen.moment

import androidx.core.os.bundleOf
import com.ralrofen.common.manager.CompanionTypeManager
import com.ralrofen.common.router.go
import com.ralrofen.discover.host
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.moment.ui.companion.CompanionFragment
import com.ralrofen.moment.ui.companion.CompanionUserListFragment
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Fun events browsed, liked, a join request let in, the host's own events, and asking to join. */
class EventsTest : AppTest() {

    /**
     * Assertions read these maps directly, so an event's likedBy, requests and attendees sets
     * reflect what the screens just did, without a new request.
     */
    private fun events() = store.bag("companions") { mutableListOf<MutableMap<String, Any?>>() }

    /**
     * first{} throws NoSuchElementException when no event has that id, so a missing seed event
     * fails the test here.
     */
    private fun event(id: String) = events().first { it["companionId"] == id }

    /**
     * Unchecked cast: the value under key must be a mutable String set, and a missing or
     * differently typed value fails at the cast. Callers both test membership and add to the set
     * in place.
     */
    @Suppress("UNCHECKED_CAST")
    private fun set(e: Map<String, Any?>, key: String) = e[key] as MutableSet<String>

    /**
     * Runs in order: 1001 likes c2, then host 1002 lets in the request seeded for 1001 on c1, then
     * 1002's own-profile list must hold only c1.
     */
    @Test
    fun eventsAreBrowsedLikedAndRequestsLetIn() {
        signIn("1001")
        val list = host(CompanionFragment()).also { stage.idleFor(1500) }
        val ids = list.adapter.data.map { it.companionId }
        assertTrue(ids.containsAll(listOf("c1", "c2", "c3")))
        val rows = list.rvList
        // 1 shl 30 is View.MeasureSpec.EXACTLY, so the list is measured at exactly 1080×8000 px
        // and laid out; without a layout, RecyclerView binds no rows and
        // findViewHolderForAdapterPosition returns null.
        rows.measure(1080 or (1 shl 30), 8000 or (1 shl 30)); rows.layout(0, 0, 1080, 8000)
        // Adapter positions count header rows: with one header and c2 at data index 1, the row is
        // at position 2.
        val row = rows.findViewHolderForAdapterPosition(ids.indexOf("c2") + list.adapter.headerLayoutCount)!!.itemView
        row.findViewById<android.view.View>(com.ralrofen.moment.R.id.iv_heart).performClick()
        stage.idleFor(1000)
        assertTrue("1001" in set(event("c2"), "likedBy"))

        set(event("c1"), "requests") += "1001"
        signIn("1002")
        // the host taps his event's attendee count: the dialog's pending tab lists the request
        val hosted = host(CompanionFragment()).also { stage.idleFor(1500) }
        val hostRows = hosted.rvList
        hostRows.measure(1080 or (1 shl 30), 8000 or (1 shl 30)); hostRows.layout(0, 0, 1080, 8000)
        hostRows.findViewHolderForAdapterPosition(hosted.adapter.data.indexOfFirst { it.companionId == "c1" } + hosted.adapter.headerLayoutCount)!!.itemView
            .findViewById<android.view.View>(com.ralrofen.moment.R.id.tv_attendees_number).performClick()
        stage.idleFor(1500)
        // single() requires exactly one CompanionUserListFragment child with USER_STATUS 0, the
        // pending list; zero or two fail here.
        val requests = hosted.childFragmentManager.fragments.filterIsInstance<CompanionUserListFragment>()
            .single { it.requireArguments().getInt(CompanionUserListFragment.USER_STATUS) == 0 }
        assertEquals(listOf("1001"), requests.adapter.data.map { it.profile.userId })
        val requestRows = requests.rvList
        requestRows.measure(1080 or (1 shl 30), 4000 or (1 shl 30)); requestRows.layout(0, 0, 1080, 4000)
        // The only pending row sits right after the headers; after the tap, the check below
        // expects c1's attendees to contain 1001.
        requestRows.findViewHolderForAdapterPosition(requests.adapter.headerLayoutCount)!!.itemView
            .findViewById<android.view.View>(com.ralrofen.moment.R.id.btnDecline).performClick()
        stage.idleFor(1500)
        assertTrue("1001" in set(event("c1"), "attendees"))

        // Exact equality with [c1] means 1002 may own no other stored event, which is why the form
        // test in CompanionTest removes the event it creates.
        val mine = host(CompanionFragment().apply { arguments = bundleOf("key_profile_id" to 1002) }).also { stage.idleFor(1500) }
        assertEquals(listOf("c1"), mine.adapter.data.map { it.companionId })

        // the filter offers search type "3" as what the list and the tabs read it as: my own events
        assertEquals("My events", CompanionTypeManager.instance.getCompanionInviteTypePlural()[3])
    }

    @Test
    fun eventTimesReadInTheZoneTheyAreLabeledWith() {
        signIn("1001")
        // The default zone is JVM-wide, so it is saved here and restored in finally for the tests
        // that follow.
        val device = TimeZone.getDefault()
        // the viewer's phone is in Tokyo; the Denver events come labeled MST
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            val list = host(CompanionFragment()).also { stage.idleFor(1500) }
            val climb = list.adapter.data.first { it.companionId == "c1" }
            val rows = list.rvList
            rows.measure(1080 or (1 shl 30), 8000 or (1 shl 30)); rows.layout(0, 0, 1080, 8000)
            val row = rows.findViewHolderForAdapterPosition(list.adapter.data.indexOf(climb) + list.adapter.headerLayoutCount)!!.itemView
            // Expected text is built independently: departureTime is in seconds, hence ×1000 for
            // Date, formatted in MST with a US locale. The row must show the MST time, not the
            // Tokyo time, followed by "MST"; lowercasing both sides ignores AM/am differences.
            val start = SimpleDateFormat("MMM dd, yyyy h:mm aa", Locale.US).apply { timeZone = TimeZone.getTimeZone("MST") }
                .format(Date(climb.departureTime * 1000))
            assertEquals("$start MST".lowercase(), row.findViewById<android.widget.TextView>(com.ralrofen.moment.R.id.startTime).text.toString().lowercase())
        } finally {
            TimeZone.setDefault(device)
        }
    }

    @Test
    fun askingToJoinAnEventLetsTheUserIn() {
        signIn("1001")
        val list = host(CompanionFragment()).also { stage.idleFor(1500) }
        val wine = list.adapter.data.first { it.companionId == "c2" }
        // The list's host window is not on the stage's stack, so the stage would search it first
        // and click a row's own "requestJoin"; take it out of sight before opening the request screen.
        list.requireActivity().window.decorView.visibility = android.view.View.GONE
        go("/moment/requestCompanion", app) { withSerializable("KEY_COMPANION", wine) }
        stage.follow()
        stage.idleFor(500)
        stage.type("et_content", "Hi, I would love to come along to the tasting.")
        stage.click("requestJoin")
        stage.idleFor(1500)
        // Joining is checked in the store: a single request from this screen must put 1001 into
        // c2's attendees.
        assertTrue("1001" in set(event("c2"), "attendees"))
    }
}

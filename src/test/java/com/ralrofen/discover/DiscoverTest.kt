/*
 * Signs in as Mia (1013), marks 1006 and 1008 as paid and resets the search, verified and premium
 * filters. It then drives BrowseFragment's three pages and their filter screens, and the viewed-me
 * page of TabDiscoverFragment. browse hosts the fragment and waits, and page turns the pager and
 * returns the list of the fragment for an index. users reads the ids a list shows. The paid marks
 * are undone in @After so later tests see both users unpaid.
 */
package com.ralrofen.discover

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.BrowseLocationType
import com.ralrofen.common.data.CertifiedFilterManager
import com.ralrofen.common.data.PremiumMemberFilterManager
import com.ralrofen.common.data.SearchFilterEntity
import com.ralrofen.common.data.SearchFilterManager
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.CertifiedFilterEntity
import com.ralrofen.common.data.entity.PremiumMemberFilterEntity
import com.ralrofen.discover.activity.DiscoverSearchFilterActivity
import com.ralrofen.discover.fragment.BigSearchFragment
import com.ralrofen.discover.fragment.BrowseFragment
import com.ralrofen.discover.fragment.CertifiedFragment
import com.ralrofen.discover.fragment.PremiumMemberFragment
import com.ralrofen.discover.fragment.TabDiscoverFragment
import com.ralrofen.run.AppTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Mia (a woman looking for men) browses the grid, its lists and filters; Frank and Henry pay. */
class DiscoverTest : AppTest() {

    @Before
    fun mia() {
        paid("1006"); paid("1008")
        signIn("1013")
        TypeConfig.getInstance().updateTypeConfig() // the option lists, as the main screen loads them
        SearchFilterManager.getInstance().searchFilterEntity = SearchFilterEntity()
        // The verified and premium filters each start with the first sort option of their own
        // list.
        CertifiedFilterManager.getInstance().certifiedFilterEntity = CertifiedFilterEntity(sortTypeEntity = CertifiedFilterManager.getInstance().certifiedSortList.first())
        PremiumMemberFilterManager.getInstance().setPremiumMemberFilterEntity(PremiumMemberFilterEntity(sortTypeEntity = PremiumMemberFilterManager.getInstance().getPremiumSortList().first()))
    }

    @After
    fun unpaid() { paid("1006", 0); paid("1008", 0) }

    private fun browse() = host(BrowseFragment()).also { stage.idleFor(1500) }

    /** The list of page [index] of the browse pager, once shown. */
    private fun page(browse: BrowseFragment, index: Int): RecyclerView {
        // Setting currentItem brings the page up, and its fragment is looked up only after the
        // idle.
        browse.requireView().findViewById<ViewPager2>(R.id.vp_content).currentItem = index
        stage.idleFor(1500)
        // Index 0 is the search grid, 1 the verified list and 2 the premium list. Any other index
        // throws IndexOutOfBoundsException.
        val kind = listOf(BigSearchFragment::class, CertifiedFragment::class, PremiumMemberFragment::class)[index]
        return (browse.childFragmentManager.fragments.first { kind.isInstance(it) } as BaseListFragment<*>).rvList
    }

    @Test
    fun browseShowsTheSearchGridAndTheVerifiedAndPremiumLists() {
        val browse = browse()
        // No gender in the filter: the men Mia looks for; verified, then members first.
        assertEquals(listOf("1006", "1008", "1002", "1004", "1010", "1012"), users(page(browse, 0)))
        // pulled past its end and back, the grid still takes the next touch
        stage.swipe("rv_list", listOf("0.5,0.8", "0.5,0.1", "0.5,0"))
        stage.swipe("rv_list", listOf("0.5,0.2", "0.5,0.9", "0.5,1"))
        stage.swipe("rv_list", listOf("0.5,0.5", "0.5,0.4"))
        // Both the verified page and the premium page list only the two paid users.
        assertEquals(listOf("1006", "1008"), users(page(browse, 1)))
        assertEquals(listOf("1006", "1008"), users(page(browse, 2)))
    }

    @Test
    fun searchFilterMendsAnOutOfRangeAgeAndWidensTheRegion() {
        // Ages 5 and 500 lie outside the slider's 18 to 80 range, and the region is state CO in
        // the United States.
        SearchFilterManager.getInstance().searchFilterEntity = SearchFilterEntity(minAge = 5, maxAge = 500,
            locationType = BrowseLocationType.REGION, country = "United States", countryId = "237", state = "CO", stateId = "6")
        val browse = browse()
        val grid = page(browse, 0)
        // Within this region only 1002 is listed.
        assertEquals(listOf("1002"), users(grid))
        browse.doFilter(grid)
        stage.settle()
        assertTrue(stage.current is DiscoverSearchFilterActivity)
        // The screen shows the out-of-range ages clamped: 5 becomes 18 and 500 becomes 80.
        assertEquals("18 - 80", (stage.find("tv_age") as TextView).text.toString())
        // the age slider spans 18..80: both thumbs pulled out to its ends
        stage.swipe("rsb_age", listOf("0.2,0.5", "0,0.5"))
        // Dragging each thumb past its end keeps the range at 18 - 80.
        stage.swipe("rsb_age", listOf("0.85,0.5", "1,0.5"))
        assertEquals("18 - 80", (stage.find("tv_age") as TextView).text.toString())
        // Choosing anywhere in place of the region must enable Update.
        stage.click("cb_anywhere")
        assertTrue(stage.find("\"Update\"")!!.isEnabled)
        stage.click("\"Update\"")
        stage.idleFor(1500)
        val saved = SearchFilterManager.getInstance().searchFilterEntity
        assertEquals(Triple(BrowseLocationType.ANYWHERE, 18, 80), Triple(saved.locationType, saved.minAge, saved.maxAge))
        // Once the region is dropped, the same grid lists all six users.
        assertEquals(6, users(grid).size)
    }

    @Test
    fun regionFilterPicksACountryThenAStateThenACity() {
        val browse = browse()
        browse.doFilter(page(browse, 0))
        stage.settle()
        // Country, state and city are picked in that order, each list loading after the one
        // before.
        stage.click("cb_region")
        stage.click("fsCountry")
        stage.idleFor(1000)
        stage.click("\"Canada\"")
        stage.click("fsState")
        stage.idleFor(500)
        stage.click("\"Alberta\"")
        stage.idleFor(1000)
        stage.click("fsCity")
        stage.idleFor(1000)
        stage.click("\"Calgary\"")
        stage.click("\"Update\"")
        stage.idleFor(1500)
        val saved = SearchFilterManager.getInstance().searchFilterEntity
        // Each pick is saved as an id and a name: Canada 39, Alberta 52, Calgary 108.
        assertEquals(listOf("39", "Canada", "52", "Alberta", "108", "Calgary"),
            listOf(saved.countryId, saved.country, saved.stateId, saved.state, saved.cityId, saved.city))
    }

    @Test
    fun verifiedAndPremiumFiltersChangeTheOrderOfTheirLists() {
        val browse = browse()
        // Runs the same steps on the verified page (1) and the premium page (2).
        for (index in 1..2) {
            val list = page(browse, index)
            browse.doFilter(list)
            stage.settle()
            stage.click("\"Newest\"")
            stage.click("\"Update\"")
            stage.idleFor(1500)
            // Sorting by Newest puts 1008 before 1006 on both pages, the reverse of the default
            // order.
            assertEquals(listOf("1008", "1006"), users(list))
        }
    }

    @Test
    fun locationPromptCoversTheGridUntilPutOff() {
        // With CURRENT_LOCATION the page shows the bt_enable prompt over the grid.
        SearchFilterManager.getInstance().searchFilterEntity = SearchFilterEntity(locationType = BrowseLocationType.CURRENT_LOCATION)
        val browse = browse()
        assertNotNull(stage.find("bt_enable"))
        stage.click("bt_later")
        stage.idleFor(1500)
        // bt_later removes the prompt, and the grid then lists all six users.
        assertNull(stage.find("bt_enable"))
        assertEquals(6, users(page(browse, 0)).size)
    }

    @Test
    fun whoViewedMeShowsTheViewersAndTheirCounts() {
        // Two views by 1004 and one by 1010.
        synchronized(store.views) { store.views += listOf("1004" to "1013", "1004" to "1013", "1010" to "1013") }
        // DISCOVER, as its tab opens it from the spark page: the answer may come while the page slides in
        val tab = host(TabDiscoverFragment()).also { stage.idleFor(1500) }
        // Page 1 of the discover pager holds the viewed-me list, found by its id rvList.
        tab.requireView().findViewById<ViewPager2>(R.id.vp_content).currentItem = 1
        stage.idleFor(1500)
        val list = stage.find("rvList") as RecyclerView
        assertEquals(listOf("1010", "1004"), users(list))
        // The two views by 1004 show on its row as "2 times".
        assertEquals("2 times", row(list, "1004").findViewById<TextView>(R.id.tvTimes).text.toString())
    }
}

/*
 * Signs in a free user by id, opens the privileges screen by its route and switches its pager to
 * the second page. It checks that the free list has one row for each title in
 * authority_item_free_title. The upgrade button must then open a screen from the payment package,
 * while the user stays not gold.
 */
package com.ralrofen.user

import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.AuthorityForNotGoldActivity
import com.ralrofen.user.fragment.AuthorityFreeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A free member's privileges screen lists what Bob has now and leads to the plans; Bob stays unpaid. */
class AuthorityForNotGoldTest : AppTest() {
    @Test
    fun freeMemberIsLedToPlans() {
        signIn("1002")
        go("/user/AuthorityForNotGold")
        stage.idleFor(1500)
        val screen = stage.current as AuthorityForNotGoldActivity
        // The free page is shown by setting the pager to index 1. single fails if the activity
        // does not hold exactly one AuthorityFreeFragment.
        screen.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.vp_content).currentItem = 1
        stage.idleFor(1000)
        val free = screen.supportFragmentManager.fragments.filterIsInstance<AuthorityFreeFragment>().single()
        val have = free.requireView().findViewById<RecyclerView>(R.id.rv_free).adapter!!
        assertEquals(screen.resources.getStringArray(R.array.authority_item_free_title).size, have.itemCount)

        stage.click("bt_upgrade")
        stage.idleFor(1500)
        // Only the package prefix is checked, so any payment screen passes.
        assertTrue("plans opened: ${stage.current}", stage.current!!.javaClass.name.startsWith("com.ralrofen.payment."))
        assertFalse("still unpaid", UserManager.getInstance().user!!.isGold)
    }
}

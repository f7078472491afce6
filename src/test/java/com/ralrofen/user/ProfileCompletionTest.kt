package com.ralrofen.user

import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.manager.UserManager
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.EditProfileActivity
import com.ralrofen.user.activity.ProfileCompletionActivity
import com.ralrofen.user.adapter.ProfileCompletionAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

/** The completion checklist shows each part's progress from the server's profile score. */
class ProfileCompletionTest : AppTest() {

    @Before
    fun signedOut() {
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    @Test
    fun checklistShowsEachPartsProgress() {
        stage.launch()
        stage.type("et_email", "kate@example.com")
        stage.type("et_password", "kate-pass-11")
        stage.click("next")
        stage.idleFor(1500)
        assertTrue("signed in", UserManager.getInstance().isLogin())

        val screen = Robolectric.buildActivity(ProfileCompletionActivity::class.java).setup().get()
        stage.idleFor(1500)

        val rows = (screen.findViewById<RecyclerView>(R.id.rv_list).adapter as ProfileCompletionAdapter).data
        assertEquals(4, rows.size)
        // Kate has no photos on the server, so that part is unfinished and comes first.
        assertEquals("photo_score", rows[0].type)
        assertTrue(rows[0].completion, rows[0].completion.contains("0"))

        // The "Profile info" row opens Edit profile at that part, where the tip bubble shows over its first empty row.
        val list = screen.findViewById<RecyclerView>(R.id.rv_list)
        list.findViewHolderForAdapterPosition(rows.indexOfFirst { it.type == "my_info_score" })!!.itemView.performClick()
        stage.idleFor(1500)
        assertTrue("${stage.current}", stage.current is EditProfileActivity)
    }
}

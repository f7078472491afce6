package com.ralrofen.user

import android.widget.TextView
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.MyPreferenceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** From Edit profile → My preferences, the gender I look for and the distance are saved on my profile by the server and read back. */
class MatchPreferenceTest : AppTest() {

    @Before
    fun signedOut() {
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    @Test
    fun lookingForGenderIsSaved() {
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        stage.idleFor(1500)
        assertTrue("signed in", UserManager.getInstance().isLogin())

        go("/user/editProfile", stage.app)
        stage.idleFor(1500)
        stage.click("layout_my_preference")
        stage.idleFor(500)
        assertTrue(stage.current is MyPreferenceActivity)
        // The gender grid: Alice looks for men; adding women gives both (1 + 2).
        stage.click("\"Women\"")
        // The distance list: near me (8) is chosen.
        stage.click("\"Near me\"")
        stage.click("\"SAVE\"")
        stage.idleFor(1500)
        try {
            assertEquals(3L, (store.users["1001"]!!["matchGender"] as Number).toLong())
            assertEquals(3L, UserManager.getInstance().user!!.matchGender)
            assertTrue((stage.find("tvMyPreference") as TextView).text.startsWith("Men, Women"))
            assertEquals(8L, (store.users["1001"]!!["matchDistance"] as Number).toLong())
            assertTrue((stage.find("tvMyPreference") as TextView).text.contains("Near me"))
        } finally {
            store.users["1001"]!!["matchGender"] = 1
            store.users["1001"]!!.remove("matchDistance")
        }
    }
}

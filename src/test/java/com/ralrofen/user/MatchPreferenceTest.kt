package com.ralrofen.user

import android.content.Intent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.MyPreferenceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Job 36: the gender I look for, picked on the match-preference screen, is saved on my profile by the server. */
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

        stage.app.startActivity(Intent(stage.app, MyPreferenceActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        stage.idleFor(500)
        assertTrue(stage.current is MyPreferenceActivity)
        // The gender grid: Alice looks for men; adding women gives both (1 + 2).
        stage.click("\"Women\"")
        stage.click("\"SAVE\"")
        stage.idleFor(1500)
        try {
            assertEquals(3L, (store.users["1001"]!!["matchGender"] as Number).toLong())
            assertEquals(3L, UserManager.getInstance().user!!.matchGender)
        } finally {
            store.users["1001"]!!["matchGender"] = 1
        }
    }
}

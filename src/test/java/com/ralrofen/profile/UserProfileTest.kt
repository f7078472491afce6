package com.ralrofen.profile

import android.content.Intent
import android.widget.TextView
import com.ralrofen.common.manager.UserManager
import com.ralrofen.profile.activity.UserProfileActivity
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

/** Job 23: another user's profile, opened with goProfile's extras, shows what the server has on them. */
class UserProfileTest : AppTest() {

    @Before
    fun signedOut() {
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    @Test
    fun anotherUsersProfileShowsTheirDetails() {
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        stage.idleFor(1500)
        assertTrue("signed in", UserManager.getInstance().isLogin())

        val intent = Intent(app, UserProfileActivity::class.java)
            .putExtra("profile_user_id", "1002")
            .putExtra("Page_from", "Browse")
        val screen = Robolectric.buildActivity(UserProfileActivity::class.java, intent).setup().get()
        stage.idleFor(2000)

        assertEquals("Bob, 35", screen.findViewById<TextView>(R.id.tv_identity_name).text.toString())
        assertEquals("Denver, CO, United States", screen.findViewById<TextView>(R.id.tv_identity_location).text.toString())
    }
}

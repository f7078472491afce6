/*
 * Shows MatchDialog for Bob on a bare FragmentActivity, with Alice signed in directly through
 * UserManager. It then checks the two avatar views, the info line, and the dialog's private
 * canChat flag, read by reflection.
 */
package com.ralrofen.common.dialog

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.run.AppTest
import com.ralrofen.run.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

/** The it's-a-match dialog shows both users and asks the server whether they may chat. */
class MatchDialogTest : AppTest() {

    @Before
    fun signedInAsAlice() {
        val store = StandIn.server!!.store
        // the seed's match of Alice and Bob (other tests' sign-ins clear Alice's matches)
        store.matches += "1001" to "1002"; store.matches += "1002" to "1001"
        // The token is issued by the store for 1001, so the dialog's requests are made as Alice.
        UserManager.getInstance().accessToken = AccessToken(accessToken = store.issueToken("1001"))
        UserManager.getInstance().user = UserEntity(userId = "1001", username = "Alice", member = 0)
    }

    @Test
    fun showsBothUsersAndAsksCanChat() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val bob = ListUserEntity(userId = "1002", username = "Bob", age = 35)
        val dialog = MatchDialog(activity, bob, "Spark")
        dialog.show()
        stage.idleFor(1000)

        assertNotNull(stage.find("iv_match_myself"))
        assertNotNull(stage.find("iv_match_user"))
        // The info line upper-cases the name and adds the age: Bob, 35 becomes "BOB, 35".
        assertEquals("BOB, 35", (stage.find("tvUserInfo") as TextView).text.toString())
        // canChat is private, so it is read by reflection. Renaming the field makes
        // getDeclaredField throw NoSuchFieldException.
        val canChat = MatchDialog::class.java.getDeclaredField("canChat").apply { isAccessible = true }
        assertTrue("matched users may chat (server's canChat)", canChat.getBoolean(dialog))
    }
}

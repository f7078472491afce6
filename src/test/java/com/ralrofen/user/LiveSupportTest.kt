/*
 * Signs in as user 1002, shows the concierge dialog in a bare FragmentActivity, clicks its contact
 * button and checks that the live chat page says support is not available.
 */
package com.ralrofen.user

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ralrofen.common.activity.LiveChatActivity
import com.ralrofen.discover.signIn
import com.ralrofen.run.AppTest
import com.ralrofen.user.dialog.VipConciergeDialog
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Live support: the Me tab's concierge dialog opens the live support page (a stand-in of the outside service). */
class LiveSupportTest : AppTest() {

    @Test
    fun conciergeOpensLiveSupport() {
        signIn("1002")
        // A plain FragmentActivity is enough to host the dialog without opening the Me tab.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        VipConciergeDialog(host).show()
        stage.settle()
        stage.click("\"Contact the concierge\"")
        stage.idleFor(500)
        val page = stage.current as LiveChatActivity
        assertTrue(page.findViewById<TextView>(com.ralrofen.common.R.id.tv_live_chat).text.contains("not available here"))
    }
}

/*
 * Checks that badge requests pass the account address check. send() lays out the badge list, taps
 * a row, types an address for the wrong platform to see Send off and the tip shown, then types the
 * right address and sends. User 1001 sends rows 0 and 2. The adapter then shows status "0" with
 * the sent address on those rows, while row 1 stays "-1".
 */
package com.ralrofen.module_center

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.SocialMediaBadgesEntity
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Social media badges: Alice sends her TikTok and YouTube accounts and the list shows both in review. */
class SocialMediaBadgesTest : AppTest() {

    private fun list() = stage.current!!.findViewById<RecyclerView>(R.id.rv_list)

    private fun send(row: Int, wrong: String, url: String) {
        val list = list()
        // EXACTLY specs at 1080x1920 give the list a real size, so view holders exist for the
        // rows.
        list.measure(1080 or (1 shl 30), 1920 or (1 shl 30)); list.layout(0, 0, 1080, 1920)
        stage.idleFor(200)
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        stage.idleFor(1000)
        // The code's own check: only the platform's own account address can be sent.
        stage.type("et_network_content", wrong)
        // Row 0 gets a YouTube address and row 2 an address with no scheme; both must be refused.
        assertFalse(stage.find("btn_send")!!.isEnabled)
        assertEquals(View.VISIBLE, stage.find("url_tips")!!.visibility)
        stage.type("et_network_content", url)
        assertTrue(stage.find("btn_send")!!.isEnabled)
        stage.click("btn_send")
        stage.idleFor(1500)
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun sendTwoAndList() {
        signIn("1001")
        go("/tabAppCenter/socialMediaBadges", stage.app)
        stage.idleFor(1500)
        send(0, "https://www.youtube.com/alice", "https://www.tiktok.com/@alice")
        send(2, "youtube.com/alice", "https://www.youtube.com/alice")

        val badges = (list().adapter as BaseQuickAdapter<SocialMediaBadgesEntity, *>).data
        // Rows keep their positions, so indexes 0 and 2 are the two that were sent.
        assertEquals("0" to "https://www.tiktok.com/@alice", badges[0].status to badges[0].account_url)
        assertEquals("0" to "https://www.youtube.com/alice", badges[2].status to badges[2].account_url)
        assertEquals("-1", badges[1].status)
    }
}

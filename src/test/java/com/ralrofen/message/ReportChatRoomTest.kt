/*
 * Seeds one chat-room message from 1002 in group common and sets the preference
 * 1001_chat_room_common to common. It then opens the report-history screen, picks that message,
 * ticks the first reason and submits. Finally it checks that the server kept one report by 1001
 * that names message 9001 and group common.
 */
package com.ralrofen.message

import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.message.activity.ReportChatRoomActivity
import com.ralrofen.run.AppTest
import com.ralrofen.run.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

/** Chat-room messages picked on the report screen reach the server as a report. */
class ReportChatRoomTest : AppTest() {

    @Test
    fun pickedMessagesAreReported() {
        val store = StandIn.server!!.store
        UserManager.getInstance().accessToken = AccessToken(accessToken = store.issueToken("1001"))
        UserManager.getInstance().user = UserEntity(userId = "1001", username = "Alice")
        SharedPreferenceUtil.put("1001_chat_room_common", "common")
        store.bag("chatRoomMessages") { mutableListOf<MutableMap<String, Any?>>() } += mutableMapOf(
            "historyId" to "9001", "groupType" to "common", "groupId" to "common", "senderId" to "1002",
            "msgTypeId" to 1, "content" to "Send me money first", "created" to System.currentTimeMillis() / 1000,
        )

        go("/message/chatRoomReportHistory", stage.app)
        stage.idleFor(1500)
        val list = stage.find("rv_list") as RecyclerView
        // An exact 1080×2000 measure and layout, so row 0 is bound and can be clicked.
        list.measure(1080 or (1 shl 30), 2000 or (1 shl 30)); list.layout(0, 0, 1080, 2000)
        // Runs queued main-looper work so binding finishes before the click.
        ShadowLooper.idleMainLooper()
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        stage.click("tvDone")
        stage.idleFor(1000)

        // The Done click must already have opened ReportChatRoomActivity before a reason is
        // ticked.
        assertTrue("the report screen is open", stage.current is ReportChatRoomActivity)
        (stage.find("llReportChatRoomReasons") as LinearLayout).getChildAt(0).let { (it as CheckBox).isChecked = true }
        stage.click("btnReportChatRoom")
        stage.idleFor(1000)

        val reports = store.bag("chatRoomReports") { mutableListOf<MutableMap<String, Any?>>() }
        // The single filtered on reporter 1001 fails when there are zero or several such reports.
        assertEquals(listOf("9001"), reports.single { it["reporter"] == "1001" }["messageIds"])
        // This single() covers the whole list, so the store must hold only this one report.
        assertEquals("common", reports.single()["groupId"])
    }
}

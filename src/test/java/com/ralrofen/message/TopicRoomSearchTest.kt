/*
 * Seeds a topic room into the server's store and signs in as 1001 by token. It then routes to the
 * topic room search screen and types a query. The first test reads the room ids in the result
 * adapter. The second checks what a one-room result shows and whether the refresh layout keeps
 * loading more.
 */
package com.ralrofen.message

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.ChatRoomTopicListEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.run.AppTest
import com.ralrofen.run.StandIn
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test

/** Typing in the topic room search lists the rooms the server finds. */
class TopicRoomSearchTest : AppTest() {

    @Test
    fun searchListsTheMatchingRoom() {
        val store = StandIn.server!!.store
        UserManager.getInstance().accessToken = AccessToken(accessToken = store.issueToken("1001"))
        UserManager.getInstance().user = UserEntity(userId = "1001", username = "Alice")
        // Owned by 1002, with only 1002 as a member; the query word appears in its title.
        store.bag("topicRooms") { mutableListOf<MutableMap<String, Any?>>() } += mutableMapOf(
            "roomId" to "t77", "ownerId" to "1002", "title" to "Jazz nights", "description" to "Live music in town",
            "coverId" to "", "order_value" to 77, "members" to mutableSetOf("1002"),
        )

        go("/message/chatTopicRoomSearchActivity", stage.app)
        stage.idleFor(500)
        stage.type("etChatSearch", "jazz")
        stage.idleFor(1500)

        @Suppress("UNCHECKED_CAST")
        val adapter = (stage.find("rvChatSearchList") as RecyclerView).adapter as BaseQuickAdapter<ChatRoomTopicListEntity, *>
        // Exactly t77 is expected, so no other room in the store may match "jazz".
        assertEquals(listOf("t77"), adapter.data.map { it.roomId })
    }

    @Test
    fun aShortResultShowsTheNoMoreTipAndStopsLoadMore() {
        val store = StandIn.server!!.store
        UserManager.getInstance().accessToken = AccessToken(accessToken = store.issueToken("1001"))
        UserManager.getInstance().user = UserEntity(userId = "1001", username = "Alice")
        // A second room, t78, whose title matches the query below.
        store.bag("topicRooms") { mutableListOf<MutableMap<String, Any?>>() } += mutableMapOf(
            "roomId" to "t78", "ownerId" to "1002", "title" to "Chess club", "description" to "Weekly games",
            "coverId" to "", "order_value" to 78, "members" to mutableSetOf("1002"),
        )

        go("/message/chatTopicRoomSearchActivity", stage.app)
        stage.idleFor(500)
        stage.type("etChatSearch", "chess")
        stage.idleFor(1500)

        // The view tvCreateChatRoom must be on screen after the short result.
        assertNotNull(stage.find("tvCreateChatRoom"))
        // autoLoadMore() has to be false, so the list stops asking for more pages.
        assertFalse((stage.find("srl_content_chat_search") as SmartRefreshLayout).autoLoadMore())
    }
}

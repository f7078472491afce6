/*
 * Signs in, opens the hobbies editor from the Edit profile row, adds the custom tag "Pottery" and
 * checks both the store and the tag list, then deletes the tag and confirms the store and the list
 * are empty.
 */
package com.ralrofen.user

import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.EditHobbiesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** A custom hobby tag added on the hobbies screen (opened from its Edit profile row) is kept by the server and listed; deleting it removes it. */
class HobbiesTagsTest : AppTest() {

    @Before
    fun signedOut() {
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    @Test
    fun customTagIsAddedAndDeleted() {
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        stage.idleFor(1500)
        assertTrue("signed in", UserManager.getInstance().isLogin())

        go("/user/editProfile", stage.app)
        stage.idleFor(1500)
        stage.click("layout_hobbies")
        stage.idleFor(1000)
        val screen = stage.current as EditHobbiesActivity
        // lnlAdd opens the input that et_content and bt_save belong to.
        stage.click("lnlAdd")
        stage.type("et_content", "Pottery")
        stage.click("bt_save")
        stage.idleFor(1500)

        @Suppress("UNCHECKED_CAST")
        val kept = store.users["1001"]!!["customizedHobbyList"] as List<Map<String, Any?>>
        assertEquals(listOf("Pottery"), kept.map { it["content"] })
        val list = screen.findViewById<RecyclerView>(R.id.recycler_customized_tags)
        assertEquals(1, list.adapter!!.itemCount)

        stage.click("icon_delete")
        // Deleting asks for confirmation. The tag is removed only after "YES".
        stage.click("\"YES\"")
        stage.idleFor(1500)
        assertEquals(0, kept.size)
        assertEquals(0, list.adapter!!.itemCount)
    }
}

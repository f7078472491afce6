package com.ralrofen.setting

import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.router.go
import com.ralrofen.run.AppTest
import com.ralrofen.setting.adapter.PrivacyItemAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Privacy switches; two of them changed are still on after signing in again. */
class PrivacyTest : AppTest() {

    private fun openPrivacy() {
        go("/setting/setting", stage.app) { withString("key_start_page", "/setting/setting_privacy") }
        stage.settle()
    }

    private fun rows(id: String) = ((stage.find(id) as RecyclerView).adapter as PrivacyItemAdapter).data

    @Test
    fun switchesAreKeptAfterARestart() {
        newAccount("9701", "pat@example.com", "pat-pass-1")
        stage.signInAs("pat@example.com", "pat-pass-1")
        openPrivacy()
        stage.click("\"Hide my online status\"")
        stage.click("\"Hide\"")   // the tip before hiding
        stage.click("\"Hide my current location\"")
        stage.idleFor(1000)
        assertEquals(1L, store.users["9701"]!!["hiddenOnline"])
        assertEquals(1L, store.users["9701"]!!["hiddenCurrentLocation"])

        // the app again from the start: the switches come back from the server
        stage.closeAll()
        stage.signInAs("pat@example.com", "pat-pass-1")
        openPrivacy()
        assertTrue(rows("activity_recycler").first { it.requestKey == "hidden_online" }.isChecked)
        assertTrue(rows("profile_recycler").first { it.requestKey == "hidden_current_location" }.isChecked)
    }
}

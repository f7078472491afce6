/*
 * Seeds one pass from a new account in the likes bag, resets the passes from the reset_passes
 * screen with its confirm button, and checks that no pass from that account is left. Likes of
 * other kinds, and passes made by other users, are not checked.
 */
package com.ralrofen.setting

import com.ralrofen.common.router.go
import com.ralrofen.run.AppTest
import org.junit.Assert.assertTrue
import org.junit.Test

/** Resetting the passes forgets every member I passed on. */
class ResetPassesTest : AppTest() {

    @Test
    fun passesAreForgotten() {
        newAccount("9102", "rey@example.com", "rey-pass-1")
        val likes = store.bag("likes") { mutableListOf<MutableMap<String, Any?>>() }
        likes += mutableMapOf("from" to "9102", "to" to "1002", "kind" to "pass", "source" to "", "time" to System.currentTimeMillis() / 1000, "day" to "")
        stage.signInAs("rey@example.com", "rey-pass-1")
        go("/setting/reset_passes", stage.app)
        stage.settle()
        stage.click("send_button")
        stage.click("btn_right")
        stage.idleFor(1000)
        assertTrue(likes.none { it["from"] == "9102" && it["kind"] == "pass" })
    }
}

/*
 * Seeds a block from a new account to member 1002, opens the block list and unblocks that member;
 * the pair must then be gone from store.blocks. The blocked member's row is found by its quoted
 * shown name before the unblock button is clicked.
 */
package com.ralrofen.setting

import com.ralrofen.common.router.go
import com.ralrofen.run.AppTest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test

/** The blocked members list; "Unblock" gives the member back. */
class BlockListTest : AppTest() {

    @Test
    fun unblockFromTheList() {
        newAccount("9901", "ben@example.com", "ben-pass-1")
        store.blocks += "9901" to "1002"
        stage.signInAs("ben@example.com", "ben-pass-1")
        go("/setting/block_list", stage.app)
        stage.idleFor(1500)
        assertNotNull("Bob listed", stage.find("\"Bob\""))
        stage.click("btn_action")
        stage.idleFor(1000)
        assertFalse(("9901" to "1002") in store.blocks)
    }
}

/*
 * Seeds a private note from a new account about member 1002, opens the private note list, finds
 * the note by its text and deletes it after the YES confirmation. The note is keyed by the pair of
 * the two user ids, and its date is stored as the current time in seconds, as a string.
 */
package com.ralrofen.setting

import com.ralrofen.common.router.go
import com.ralrofen.run.AppTest
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.concurrent.ConcurrentHashMap

/** My private notes listed; deleting one removes it from the server. */
class PrivateNotesListTest : AppTest() {

    @Test
    fun listAndDelete() {
        newAccount("9100", "pia@example.com", "pia-pass-1")
        val notes = store.bag("privateNotes") { ConcurrentHashMap<Pair<String, String>, MutableMap<String, Any?>>() }
        notes["9100" to "1002"] = mutableMapOf("note" to "Likes jazz", "noteDate" to (System.currentTimeMillis() / 1000).toString())
        stage.signInAs("pia@example.com", "pia-pass-1")
        go("/setting/private_note", stage.app)
        stage.idleFor(1500)
        assertNotNull(stage.find("\"Likes jazz\""))
        stage.click("iv_delete")
        stage.click("\"YES\"")
        stage.idleFor(1000)
        // After deletion the pair key must be gone from the bag.
        assertNull(notes["9100" to "1002"])
    }
}

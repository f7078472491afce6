/*
 * Opens the private-note screen through the router as user 1001 for partner 1002 and types a note.
 * It then reads the server's privateNotes store, keyed by the (writer, partner) pair. Saving must
 * store the text, while going back and choosing DON'T SAVE must not.
 */
package com.ralrofen.message

import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.run.AppTest
import com.ralrofen.run.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import java.util.concurrent.ConcurrentHashMap

/** A private note written on the notes screen is kept by the server. */
class PrivateNotesTest : AppTest() {

    @Test
    fun savedNoteIsKept() {
        val store = StandIn.server!!.store
        UserManager.getInstance().accessToken = AccessToken(accessToken = store.issueToken("1001"))
        UserManager.getInstance().user = UserEntity(userId = "1001", username = "Alice")

        go("/message/privateNote", stage.app) { withString("OTHER_USER_ID", "1002") }
        stage.idleFor(1000)
        stage.type("etNote", "Met at the jazz night")
        stage.click("\"Save\"")
        stage.idleFor(1000)

        // Keyed by the pair ("1001", "1002"); the lambda gives an empty map when no notes exist
        // yet.
        val notes = store.bag("privateNotes") { ConcurrentHashMap<Pair<String, String>, MutableMap<String, Any?>>() }
        assertEquals("Met at the jazz night", notes["1001" to "1002"]?.get("note"))
    }

    @Test
    fun dontSaveOnBackKeepsNoteUnsaved() {
        val store = StandIn.server!!.store
        UserManager.getInstance().accessToken = AccessToken(accessToken = store.issueToken("1001"))
        UserManager.getInstance().user = UserEntity(userId = "1001", username = "Alice")

        go("/message/privateNote", stage.app) { withString("OTHER_USER_ID", "1002") }
        stage.idleFor(1000)
        stage.type("etNote", "Left without saving")
        stage.back()
        stage.click("\"DON'T SAVE\"")
        stage.idleFor(1000)

        val notes = store.bag("privateNotes") { ConcurrentHashMap<Pair<String, String>, MutableMap<String, Any?>>() }
        // assertNotEquals only requires that this text was not stored, so an earlier saved note
        // for the pair does not matter.
        assertNotEquals("Left without saving", notes["1001" to "1002"]?.get("note"))
    }
}

package com.ralrofen.module_center

import android.view.View
import android.widget.TextView
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.module_center.match_not.MatchOrNotActivity
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Match-or-not: advice on two uploaded photos comes from the server; a photo it does not know is refused. */
class MatchOrNotTest : AppTest() {

    @Test
    fun adviceOnPhotos() {
        signIn("1001")
        // Two photos Alice uploaded (as "POST upload/file" keeps them).
        val uploads = store.bag("attachments") { LinkedHashMap<String, MutableMap<String, Any?>>() }
        listOf("7001", "7002").forEach { uploads[it] = mutableMapOf("id" to it, "attachId" to it, "url" to "https://img/$it.jpg", "userId" to "1001") }
        go("/tabAppCenter/matchOrNotImage", stage.app)
        stage.idleFor(1000)
        val screen = stage.current as MatchOrNotActivity
        val advice = screen.findViewById<TextView>(R.id.et_match_not_image_sug)

        val seen = listOf("7001", "7002").map { id ->
            screen.changeUi(true)
            screen.suggestionImage(PhotoEntity(attachId = id))
            stage.idleFor(1000)
            assertTrue(advice.text.isNotBlank())
            advice.text.toString()
        }
        assertEquals(2, seen.size)

        // A photo that was never uploaded: the server's message, and back to the upload state.
        screen.changeUi(true)
        screen.suggestionImage(PhotoEntity(attachId = "9999"))
        stage.idleFor(1000)
        assertEquals("Please upload your photo again.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.fl_add).visibility)
    }
}

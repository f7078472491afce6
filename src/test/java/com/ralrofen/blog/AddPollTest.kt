/*
 * Posts a poll: the question and two choices are typed into the poll editor. PostBlogService is
 * then run by hand from the intent the editor started. The test checks that the server's stored
 * post carries the choices in the order they were typed.
 */
package com.ralrofen.blog

import android.widget.EditText
import com.ralrofen.blog.service.PostBlogService
import com.ralrofen.blog.ui.add.AddPollActivity
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Bob asks a question with two choices; PostBlogService posts it as a poll. */
class AddPollTest : AppTest() {

    @Test
    fun postsAPoll() {
        signIn("1002")
        go("/blog/addPoll", stage.app)
        stage.idleFor(1000)
        assertTrue("poll editor, not ${stage.current}", stage.current is AddPollActivity)
        stage.type("askQuestionEt", "Tea or coffee?")
        (stage.find("votingInput[0]") as EditText).setText("Tea")
        (stage.find("votingInput[1]") as EditText).setText("Coffee")
        // The choices are set directly with setText, so the looper is settled first so that the
        // screen can react before POST is tapped.
        stage.settle()
        stage.click("\"POST\"")
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(PostBlogService::class.java, intent).create().startCommand(0, 1)
        stage.idleFor(1500)
        val poll = serverBlogs.last { it["title"] == "Tea or coffee?" }
        // Each option is a map, and only its "descr" text is compared, in list order.
        assertEquals(listOf("Tea", "Coffee"), (poll["pollOptions"] as List<*>).map { (it as Map<*, *>)["descr"] })
    }
}

/*
 * Writes body-shape stories through the router-opened editor and reads them back on the list
 * screen, signed in as a third user who wrote none. write() checks the editor's Save view against
 * the story length, reaching the private btnDone field by reflection, then saves and closes every
 * screen so the next sign-in starts fresh. The second test recreates the list activity while its
 * search dialog is open, and checks that the search still finds Bob's post in the dialog found by
 * its tag.
 */
package com.ralrofen.module_center

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.module_center.body.EditBodyShapeActivity
import com.ralrofen.module_center.morestory.DetailMoreInfoActivity
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Body shape: Alice and Bob each tell how they keep their body shape; the list shows both. */
class BodyShapeTest : AppTest() {

    private fun write(user: String, story: String) {
        signIn(user)
        go("/tabAppCenter/edit_body_shape", stage.app)
        stage.idleFor(1000)
        val edit = stage.current as EditBodyShapeActivity
        // btnDone is private to the activity, so it is read by reflection; renaming the field
        // makes this line throw NoSuchFieldException.
        val save = EditBodyShapeActivity::class.java.getDeclaredField("btnDone").apply { isAccessible = true }.get(edit) as TextView
        // The code's own check: the story needs 200 characters at least.
        stage.type("etContent", story.take(120))
        assertFalse(save.isEnabled)
        // Each story here runs past 200 characters, so the full text turns Save on.
        stage.type("etContent", story)
        assertTrue(save.isEnabled)
        // The click goes straight to the view found by reflection rather than through a lookup by
        // id.
        save.performClick()
        stage.idleFor(1500)
        // Closing everything means the next write starts from the router with no editor left open.
        stage.closeAll()
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun postAndList() {
        val alice = "I run five kilometres every morning before work, swim twice a week and keep sugar out of my kitchen. " +
            "On Sundays I cook for the whole week: rice, vegetables and grilled fish, so there is no takeaway on busy days."
        val bob = "Strength training three times a week is my rule: squats, deadlifts and push-ups, nothing fancy at all. " +
            "I walk to the office, sleep eight hours and drink water instead of soda. It took a year but it really works."
        write("1001", alice)
        write("1002", bob)

        signIn("1003")
        go("/tabAppCenter/keep_body_shape", stage.app)
        stage.idleFor(2000)
        val posts = (stage.current!!.findViewById<RecyclerView>(R.id.rv_list).adapter as BaseQuickAdapter<MoreInfoStoryEntity, *>).data
        // first() picks each author's post, since the list can also hold posts left by other
        // tests.
        assertEquals(alice, posts.first { it.userId == "1001" }.content)
        assertEquals(bob, posts.first { it.userId == "1002" }.content)

        // The toolbar's search finds Bob's post by a word of it (the keyboard's Search key), and the found post opens.
        stage.click("iv_search")
        stage.type("et_search", "deadlifts")
        // Sends the keyboard's Search action to the field, which is what starts the search here.
        stage.ime("et_search")
        stage.idleFor(1500)
        val found = ((stage.find("rv_list") as RecyclerView).adapter as BaseQuickAdapter<MoreInfoStoryEntity, *>).data
        assertEquals(listOf("1002"), found.map { it.userId })
        stage.click("tv_content")
        stage.idleFor(1500)
        assertTrue(stage.current is DetailMoreInfoActivity)
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun searchOpenWhileTheScreenIsRecreated() {
        write("1002", "Kettlebell swings every other evening keep my back strong, and I cycle to the market on Saturdays. " +
            "Breakfast is oats with fruit, dinner is early and light, and I never skip a rest day after a hard session.")
        signIn("1003")
        go("/tabAppCenter/keep_body_shape", stage.app)
        stage.idleFor(2000)
        stage.click("iv_search")
        // A rotation while the search is open: the screen and its search dialog come back, and the search still works.
        stage.stack.last().controller.recreate()
        stage.idleFor(1000)
        stage.type("et_search", "kettlebell")
        stage.ime("et_search")
        stage.idleFor(1500)
        // Looked up again by its search tag on the rebuilt activity, since the dialog shown before
        // the rotation is gone.
        val dialog = (stage.current as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentByTag("search") as SearchDialogFragment
        val found = (dialog.requireView().findViewById<RecyclerView>(R.id.rv_list).adapter as BaseQuickAdapter<MoreInfoStoryEntity, *>).data
        // The query is lowercase while the post begins with "Kettlebell", so the assertion expects
        // a match that ignores case.
        assertEquals(listOf("1002"), found.map { it.userId })
    }
}

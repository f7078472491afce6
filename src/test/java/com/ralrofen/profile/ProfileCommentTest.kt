package com.ralrofen.profile

import android.content.Intent
import com.ralrofen.common.data.entity.ProfileCommentEntity
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.ProfileCommentActivity
import com.ralrofen.user.fragment.ProfileCommentFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** Alice comments on Bob's profile; Bob sees the comment on his own and hides it. */
class ProfileCommentTest : AppTest() {

    private val comments get() = store.bag("profileComments") { mutableListOf<MutableMap<String, Any?>>() }

    @After
    fun restore() {
        comments.removeAll { it["profileId"] == "1002" }
    }

    private fun open(profileId: Int): ProfileCommentFragment {
        app.startActivity(Intent(app, ProfileCommentActivity::class.java).putExtra("key_profile_id", profileId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        stage.idleFor(2000)
        val screen = stage.current as ProfileCommentActivity
        return screen.supportFragmentManager.fragments.filterIsInstance<ProfileCommentFragment>().single()
    }

    @Test
    fun commentThenOwnerHidesIt() {
        signIn("1001")
        val page = open(1002)
        stage.type("et_comment", "Love the trail photos!")
        stage.click("tv_post")
        stage.idleFor(2000)
        assertEquals("the first comment shows at once", listOf("Love the trail photos!"), page.adapter.data.map { it.text })
        val sent = comments.single { it["profileId"] == "1002" }
        assertEquals("1001", sent["userId"])
        assertEquals("Love the trail photos!", sent["text"])
        stage.closeAll()

        signIn("1002")
        val mine = open(1002)
        val shown = mine.adapter.data.single()
        assertEquals("Love the trail photos!", (shown as ProfileCommentEntity).text)
        stage.click("more")
        stage.click("\"HIDE\"")
        stage.idleFor(1500)
        assertEquals(2, sent["commentStatus"])
        assertEquals(2, shown.commentStatus)
    }
}

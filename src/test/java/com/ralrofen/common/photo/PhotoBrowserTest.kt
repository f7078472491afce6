package com.ralrofen.common.photo

import android.content.Intent
import android.widget.TextView
import com.ralrofen.common.activity.photo.browser.PhotoBrowserActivity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.run.AppTest
import com.ralrofen.run.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Job 29: liking another user's photo in the viewer; the server keeps the like. */
class PhotoBrowserTest : AppTest() {

    @Before
    fun signedOut() {
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    @Test
    fun likeIsKeptByTheServer() {
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        stage.idleFor(1500)
        val photo = PhotoEntity(url = "", attachId = "p-7", userId = "1002", type = 1001, commentCnt = 2)
        app.startActivity(Intent(app, PhotoBrowserActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("photos", JsonUtil.toJson(listOf(photo)))
            .putExtra("user_entity", JsonUtil.toJson(UserEntity(userId = "1002")))
            .putExtra("IS_CAN_COMMENT", true))
        stage.settle()
        assertTrue(stage.current is PhotoBrowserActivity)
        assertEquals("2", (stage.find("tv_comment_count") as TextView).text.toString())

        stage.click("iv_heart")
        stage.idleFor(1500)

        assertEquals("1", (stage.find("tv_like_count") as TextView).text.toString())
        @Suppress("UNCHECKED_CAST")
        val likes = StandIn.server!!.store.bag("photoLikes") { HashMap<String, MutableSet<String>>() }
        assertEquals(setOf("1001"), likes["p-7"])
    }
}

package com.ralrofen.blog

import com.ralrofen.blog.new_blog.AddBlogActivity2
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 91: Eve names her blog (then the editor opens). */
class BlogSettingTest : AppTest() {

    @Test
    fun firstBlogSettingThenTheEditor() {
        signIn("1006")
        UserManager.getInstance().user?.existBlog = 0
        go("/blog/setting", stage.app)
        stage.settle()
        stage.type("et_title", "Eve travels")
        stage.type("et_content", "Trips, trains and tips.")
        stage.click("\"Save\"")
        stage.idleFor(1500)
        @Suppress("UNCHECKED_CAST")
        val setting = (store.bag("blogSettings") { mutableMapOf<String, Any?>() } as Map<String, Map<String, Any?>>)["1006"]!!
        assertEquals("Eve travels", setting["name"])
        assertEquals(1, UserManager.getInstance().user?.existBlog)
        assertTrue("editor, not ${stage.current}", stage.current is AddBlogActivity2)
    }
}

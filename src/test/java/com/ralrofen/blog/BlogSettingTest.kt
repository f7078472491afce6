/*
 * Two screens are tested. In the first, a user with no blog fills in the blog-setting form and
 * saves it, and the test checks that the saved setting is in the store's "blogSettings" bag, that
 * the user flag is set and that the editor opens next. In the second, the hashtag page is opened
 * with a tag id and title, and after a refresh its feed must list only the post that carries that
 * tag.
 */
package com.ralrofen.blog

import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.blog.new_blog.AddBlogActivity2
import com.ralrofen.blog.ui.blog.BlogAdapter
import com.ralrofen.blog.ui.tag.HashTagBlogActivity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Eve names her blog (then the editor opens); the #books page lists only posts with that tag. */
class BlogSettingTest : AppTest() {

    @Test
    fun firstBlogSettingThenTheEditor() {
        signIn("1006")
        // existBlog 0 makes this the first setting; saving sets it to 1, as checked below.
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
        // After saving, the screen moves on to the editor rather than simply closing.
        assertTrue("editor, not ${stage.current}", stage.current is AddBlogActivity2)
    }

    @Test
    fun hashtagPageListsItsPosts() {
        signIn("1006")
        // The page is given tag id "3", which matches the id in the tag map of the post added
        // below.
        go("/blog/hashTagBlogs", stage.app) { withString("blog/hashTagBlog/id", "3"); withString("blog/hashTagBlog/title", "#books") }
        stage.idleFor(1500)
        // Posts are added after the page has opened, so its fragment is refreshed by hand to load
        // them.
        serverPost("bBooks", "1007", "Three novels", mapOf("id" to "3", "descr" to "#books"))
        serverPost("bNoTag", "1007", "No tag here")
        // These two posts go into the shared server store, so finally removes them even if an
        // assertion fails.
        try {
            val page = stage.current as HashTagBlogActivity
            val fragment = page.supportFragmentManager.fragments.filterIsInstance<com.ralrofen.blog.ui.blog.BlogFragment>().first()
            fragment.refreshPage()
            stage.idleFor(1500)
            val list = fragment.requireView().findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list)
            // The post without a tag is left out of the list, so exactly one id appears.
            assertEquals(listOf("bBooks"), (list.adapter as BlogAdapter).data.map { it.blogId })
        } finally {
            serverBlogs.removeAll { it["blogId"] == "bBooks" || it["blogId"] == "bNoTag" }
        }
    }
}

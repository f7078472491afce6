package com.ralrofen.blog

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.blog.ui.blog.BlogAdapter
import com.ralrofen.discover.store
import org.robolectric.shadows.ShadowLooper

/** Shared by the blog tests: the server's posts, follows and comments, and shown rows. */
val serverBlogs: MutableList<MutableMap<String, Any?>> get() = stubs.server.blogBag(store)

@Suppress("UNCHECKED_CAST")
val blogFollows get() = store.bag("blogFollows") { mutableSetOf<Pair<String, String>>() }

@Suppress("UNCHECKED_CAST")
val blogComments get() = store.bag("blogComments") { mutableListOf<MutableMap<String, Any?>>() }

/** A post of [userId] put straight into the server's store. */
fun serverPost(id: String, userId: String, title: String, tag: Map<String, String>? = null) {
    serverBlogs.removeAll { it["blogId"] == id }
    serverBlogs += mutableMapOf("blogId" to id, "userId" to userId, "title" to title, "content" to "Posted by a test.",
        "youtubeUrl" to "", "pics" to emptyList<Any>(), "hashtag" to listOfNotNull(tag), "likedBy" to mutableSetOf<String>(),
        "viewsCnt" to 0, "commentsCnt" to 0, "pcUpdate" to 0, "created" to System.currentTimeMillis() / 1000,
        "contest" to mapOf("contestId" to "", "voteUp" to 0), "pollOptions" to emptyList<Any>())
}

/** The shown row of post [blogId] in the blog [list]. */
fun blogRow(list: RecyclerView, blogId: String): View {
    val adapter = list.adapter as BlogAdapter
    // pictures that arrive lay the list out again at its own height: settle first, then lay it out tall
    ShadowLooper.idleMainLooper()
    list.measure(1080 or (1 shl 30), 30000 or (1 shl 30)); list.layout(0, 0, 1080, 30000)
    val index = adapter.data.indexOfFirst { it.blogId == blogId }
    check(index >= 0) { "post $blogId is not in the list" }
    return list.findViewHolderForAdapterPosition(index + adapter.headerLayoutCount)!!.itemView
}

package com.ralrofen.blog

import android.net.Uri

/** Reads the video id out of a YouTube link. */
object YouTubeHelper {

    private val ID = Regex("^[A-Za-z0-9_-]{11}$")

    /**
     * The id of a youtube.com/watch?v=ID, youtu.be/ID, youtube.com/embed/ID, /shorts/ID or /v/ID
     * link; null when [url] is no YouTube video link.
     */
    fun getVideoId(url: String): String? {
        val text = url.trim()
        if (text.isEmpty()) return null
        val uri = Uri.parse(if (text.contains("://")) text else "https://$text")
        val host = uri.host?.lowercase()?.removePrefix("www.")?.removePrefix("m.") ?: return null
        val segments = uri.pathSegments
        val id = when {
            host == "youtu.be" -> segments.firstOrNull()
            host == "youtube.com" || host == "music.youtube.com" || host == "youtube-nocookie.com" -> when {
                segments.firstOrNull() == "watch" -> uri.getQueryParameter("v")
                segments.size >= 2 && segments[0] in listOf("embed", "shorts", "v", "live") -> segments[1]
                else -> null
            }
            else -> null
        }
        return id?.takeIf { ID.matches(it) }
    }
}

package com.ralrofen.common.data.entity

import java.io.Serializable

/** A song picked from Spotify: url is its preview (a short audio clip), image its cover. */
data class SpotifyMusicEntity(
    var id: String = "",
    var name: String = "",
    var artists: String = "",
    var url: String = "",
    var image: SpotifyMusicImage = SpotifyMusicImage(),
) : Serializable {
    /** Whether this row's preview is playing (list state only). */
    @Transient
    var isPlaying: Boolean = false

    /** The song's page on Spotify. */
    var externalUrl: String = ""

    /** Forgets the song (no music chosen). */
    fun clear() {
        id = ""; name = ""; artists = ""; url = ""; externalUrl = ""; image = SpotifyMusicImage()
    }
}

data class SpotifyMusicImage(
    var url: String = "",
    var width: Int = 0,
    var height: Int = 0,
) : Serializable

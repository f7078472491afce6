package com.ralrofen.common.event

/** My profile music changed; [status] is the server's word for how. */
data class SpotifyMusicChangeEvent(val status: String = "")

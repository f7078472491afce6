package com.ralrofen.common.data.entity

/**
 * The token the server issues for a session; sent with every request and used for the chat socket.
 */
data class AccessToken(
    var accessToken: String = "",
)

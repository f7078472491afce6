package com.ralrofen.common.data.entity

/**
 * Signature the video-call SDK (TRTC) signs in with.
 */
data class TlsSignEntity(
    var tlsSig: String = "",
)

package com.ralrofen.common.event

/**
 * The latest privacy policy and service agreement version (app/ppsa). A user whose agreed id is
 * lower than [id] is asked to agree again.
 */
data class PPSAInfoEvent(
    var id: Int = 0,
)

package com.ralrofen.common.data.entity

/** The answer to uploading a chat background: [result] 1 when it was added (else it exists), and its [backgroundId]. */
data class SetNewBackgroundEntity(
    var result: Int = 0,
    var backgroundId: String = "",
)

package com.ralrofen.common.data.entity

/** A user's help-center entry: asking for (1) or offering (2) help, with the text. */
data class HelpCenterEntity(
    var helpContent: String = "",
    var helpType: Int = 0,
) {
    val type: Int get() = helpType

    /** The entry's text (another name for [helpContent]). */
    val help: String get() = helpContent
}

package com.ralrofen.message.adapter.theme

/** The upload cell of the theme pickers. */
class ChatThemeAddAdapter(showTitle: Boolean = false) : ChatThemeAddEntranceAdapter(showTitle)

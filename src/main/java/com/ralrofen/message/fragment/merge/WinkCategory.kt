package com.ralrofen.message.fragment.merge

/** The wink type sent from the "wink back" button of a chat. */
const val WINK_CATEGORY_CHAT = "chat"

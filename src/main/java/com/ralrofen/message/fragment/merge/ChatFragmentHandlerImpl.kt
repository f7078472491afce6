package com.ralrofen.message.fragment.merge

/**
 * Links the chat screen ([merger]) and its views ([viewHub]) to the helpers working for it; the
 * helpers read both through it each time, so they follow a recreated view.
 */
class ChatFragmentHandlerImpl(
    val merger: IChatFragmentMerge,
    var viewHub: ChatFragmentViewHub,
)

package com.ralrofen.message.fragment.merge

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView

/**
 * The views of the chat screen the helpers work on: the message list, the input bar and its text
 * field, and the layouts menus are measured against.
 */
class ChatFragmentViewHub(
    val rvList: RecyclerView,
    val layoutInput: View,
    val etInput: EditText,
    val rootLinearView: View,
    val rootLinearReactionView: View,
)

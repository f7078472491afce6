package com.ralrofen.message.adapter.diffUtil

import androidx.recyclerview.widget.DiffUtil
import com.ralrofen.message.entity.ChatUsersListEntity

/** Rows of the Messages list are the same conversation when the partner is the same. */
class DiffChatUsersCallback : DiffUtil.ItemCallback<ChatUsersListEntity>() {
    override fun areItemsTheSame(oldItem: ChatUsersListEntity, newItem: ChatUsersListEntity): Boolean =
        oldItem.userId == newItem.userId

    override fun areContentsTheSame(oldItem: ChatUsersListEntity, newItem: ChatUsersListEntity): Boolean =
        oldItem == newItem
}

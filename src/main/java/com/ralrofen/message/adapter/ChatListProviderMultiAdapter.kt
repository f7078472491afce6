package com.ralrofen.message.adapter

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.message.ChatUserNormalProvider
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.msgenum.ChatConversationListTypeEnum

/**
 * The rows of the Messages list (and of its search). [isSearch]: rows found by a search cannot be
 * swiped open.
 */
class ChatListProviderMultiAdapter(
    listener: OnConversationItemClickListener?,
    isSearch: Boolean = false,
) : BaseProviderMultiAdapter<ChatUsersListEntity>() {

    init {
        addItemProvider(ChatUserNormalProvider(listener, isSearch))
    }

    override fun getItemType(data: List<ChatUsersListEntity>, position: Int): Int = ChatConversationListTypeEnum.NORMAL.value
}

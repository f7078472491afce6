package com.ralrofen.notification.adapter

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.data.entity.Notification

/**
 * The activity notification list: anonymous chat room requests (types 25, 26) in their own row,
 * every other type in the interactive row. [onDelete] gets the position of a row whose delete
 * action was tapped.
 */
class NotificationAdapter(onDelete: (Int) -> Unit) : BaseProviderMultiAdapter<Notification>() {
    init {
        addItemProvider(NotificationInteractiveProvider(onDelete))
        addItemProvider(NotificationChatRoomAnonymousRequestProvider(onDelete))
    }

    override fun getItemType(data: List<Notification>, position: Int): Int =
        if (data[position].type == 25 || data[position].type == 26) 1 else 0
}

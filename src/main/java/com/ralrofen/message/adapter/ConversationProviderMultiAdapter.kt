/*
 * Builds a one-to-one chat list from row providers, each registered for its own view type.
 * getItemType reduces a message to a view type through rowType and asks the adapter whether a
 * provider exists for it. Any type without a provider therefore falls back to the text row of the
 * sender's side. typeOf and rowType sit in the companion, so other code can compute the same view
 * type without an adapter. The partner name and the hidden-profile flag are handed to the
 * providers at construction.
 */
package com.ralrofen.message.adapter

import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.message.adapter.provider.companion.ConversationReceiveCompanionInviteProvider
import com.ralrofen.message.adapter.provider.companion.ConversationReceiveCompanionJoinProvider
import com.ralrofen.message.adapter.provider.invite.ConversationReceiverChatRoomInviteItemProvider
import com.ralrofen.message.adapter.provider.invite.ConversationSendChatRoomInviteItemProvider
import com.ralrofen.message.adapter.provider.photo.ConversationReceiveInviteUploadPhotoChangesProvider
import com.ralrofen.message.adapter.provider.photo.ConversationReceivePrivatePhotoChangesProvider
import com.ralrofen.message.adapter.provider.recall.ConversationRecallReceiverItemProvider
import com.ralrofen.message.adapter.provider.recall.ConversationRecallSendItemProvider
import com.ralrofen.message.adapter.provider.request.ConversationReceiveAcceptPrivateAlbumProvider
import com.ralrofen.message.adapter.provider.request.ConversationReceivePrivateAlbumRequestProvider
import com.ralrofen.message.adapter.provider.request.ConversationReceiveRequestUploadPhotoProvider
import com.ralrofen.message.adapter.provider.text.ConversationTextItemProvider
import com.ralrofen.message.adapter.provider.text_reply.ConversationReceiveReplyTextItemProvider
import com.ralrofen.message.adapter.provider.text_reply.ConversationSendReplyTextItemProvider
import com.ralrofen.message.adapter.provider.wink.ConversationWinkReceiverItemProvider
import com.ralrofen.message.adapter.provider.wink.ConversationWinkSenderItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * The rows of a one-to-one chat with [chatUserName] (the partner; [chatUserIsHideProfile] when
 * their profile is hidden). A row's view type is its message type (MessageTypeIdEnum value), plus
 * MESSAGE_TYPE_FOR_RECEIVE for a message the partner sent. Kinds with no row of their own show as
 * text.
 */
class ConversationProviderMultiAdapter(
    chatUserName: String? = null,
    chatUserIsHideProfile: Boolean = false,
    @Suppress("UNUSED_PARAMETER") lifecycleOwner: LifecycleOwner? = null,
) : BaseProviderMultiAdapter<ChatMessageViewEntity>() {

    init {
        // A null partner name is passed on to the providers as empty text.
        val name = chatUserName.orEmpty()
        // Both text rows, sent and received, must stay registered, because rowType falls back to
        // them for any type without a row of its own.
        addItemProvider(ConversationTextItemProvider(received = false))
        addItemProvider(ConversationTextItemProvider(received = true))
        addItemProvider(ConversationSendReplyTextItemProvider())
        addItemProvider(ConversationReceiveReplyTextItemProvider())
        addItemProvider(ConversationRecallSendItemProvider())
        addItemProvider(ConversationRecallReceiverItemProvider(name))
        addItemProvider(ConversationWinkSenderItemProvider())
        addItemProvider(ConversationWinkReceiverItemProvider(chatUserIsHideProfile))
        addItemProvider(ConversationSendChatRoomInviteItemProvider(name))
        addItemProvider(ConversationReceiverChatRoomInviteItemProvider(name))
        addItemProvider(ConversationReceiveCompanionInviteProvider(chatUserIsHideProfile))
        addItemProvider(ConversationReceiveCompanionJoinProvider(name))
        addItemProvider(ConversationReceivePrivateAlbumRequestProvider(name))
        addItemProvider(ConversationReceiveAcceptPrivateAlbumProvider(name))
        addItemProvider(ConversationReceiveRequestUploadPhotoProvider(name))
        addItemProvider(ConversationReceiveInviteUploadPhotoChangesProvider(name))
        addItemProvider(ConversationReceivePrivatePhotoChangesProvider(name))
    }

    /**
     * getItemProvider returning null means no row exists for that type, which makes rowType pick
     * the text row.
     */
    override fun getItemType(data: List<ChatMessageViewEntity>, position: Int): Int =
        rowType(data[position]) { getItemProvider(it) != null }

    /**
     * typeOf takes the socket payload's type first, then a non-zero typeId, then a non-zero
     * messageType, and otherwise TEXT. With no socket data, typeId 0 and messageType 5, it gives
     * 5.
     */
    companion object {
        /** The message type of a row, wherever it was read from. */
        fun typeOf(item: ChatMessageViewEntity): Int = item.webSocketData?.typeId
            ?: if (item.typeId != 0) item.typeId else if (item.messageType != 0) item.messageType else MessageTypeIdEnum.TEXT.value

        /**
         * The view type of [item]: its message type (+ MESSAGE_TYPE_FOR_RECEIVE when the partner
         * sent it) when [hasRow] says a row shows that type, else the text row of its side.
         */
        fun rowType(item: ChatMessageViewEntity, hasRow: (Int) -> Boolean): Int {
            // A message is the user's own when either the socket sender flag or the history sender
            // flag is set; otherwise the receive offset is added.
            val receive = if (item.isWebSocketItemSender || item.isHistoryItemSender) 0 else MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
            val type = typeOf(item) + receive
            // A received message of a type with no provider yields TEXT plus
            // MESSAGE_TYPE_FOR_RECEIVE, the received text row. A sent one yields plain TEXT.
            return if (hasRow(type)) type else MessageTypeIdEnum.TEXT.value + receive
        }
    }
}

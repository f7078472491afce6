/*
 * Gives subclasses access to the conversation screen's merger, view hub, fragment, view model,
 * user and message list through the handler. Nothing is cached: each getter reads the handler
 * anew, so it reflects the handler's current merger and view hub.
 */
package com.ralrofen.message.fragment.merge

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.viewmodel.MessageConversationModel

open class BaseConversationHelper(private val handlerImpl: ChatFragmentHandlerImpl) {

    val chatMerge: IChatFragmentMerge
        get() = handlerImpl.merger

    val views: ChatFragmentViewHub
        get() = handlerImpl.viewHub

    /**
     * requireContext throws if the fragment is not attached, so read this only while the fragment
     * is attached.
     */
    val context: Context
        get() = chatMerge.getFragment().requireContext()

    /**
     * The cast throws ClassCastException if the merger's fragment is not a BaseFragment.
     */
    val fragment: BaseFragment
        get() = chatMerge.getFragment() as BaseFragment

    val viewModel: MessageConversationModel
        get() = chatMerge.viewModel

    val userEntity: UserEntity
        get() = chatMerge.user

    /**
     * 获取ChatUser相关的数据， 不一定有值
     */
    val extraUserData: ChatUsersListEntity?
        get() = chatMerge.extraUserData

    /**
     * 获取生命周期所有者
     */
    val lifecycleOwner: LifecycleOwner
        get() = chatMerge.getFragment().viewLifecycleOwner

    /**
     * 获取消息列表,由merge提供
     */
    val dataList: ArrayList<ChatMessageViewEntity>
        get() = chatMerge.chatDataList
}

package com.ralrofen.message.fragment.merge

import androidx.fragment.app.Fragment
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.SendMessageEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.entity.MessageReplyCacheEntity
import com.ralrofen.message.viewmodel.MessageConversationModel
import java.io.File

/**
 * What the chat screen offers the helpers it hands work to (adapter clicks, message menus,
 * resends): its fragment, the conversation, the messages shown and the ways to send.
 */
interface IChatFragmentMerge {

    fun getFragment(): Fragment

    /** The stored messages of the chat. */
    val viewModel: MessageConversationModel

    /** The partner, as a profile (their access to my private album, whether I can wink ...). */
    val user: UserEntity

    /** The conversation (partner, room id); null before it is known. */
    val extraUserData: ChatUsersListEntity?

    /** The rows the chat shows, oldest first. */
    val chatDataList: ArrayList<ChatMessageViewEntity>

    /** Whether a message can go to the partner now (not blocked, not unavailable). */
    val canChat: Boolean

    /** The partner's account is gone or suspended. */
    val currentUserUnAvailable: Boolean

    /** The conversation could not be loaded. */
    val currentUserError: Boolean

    /** A request of the chat is on its way; taps wait for it. */
    var isRequesting: Boolean

    /** Sends [message] over the chat socket; a send that cannot go out is marked failed. */
    fun sendMessage(message: SendMessageEntity)

    /**
     * Sends the picture at [path] as [localId] (uploading it first when it is a file on this
     * device); [localPhotoPath] is where it lies on this device, shown until it is uploaded.
     */
    fun compressorAndSendImage(path: String?, localId: String, localPhotoPath: String?)

    /** The pictures of the chat as the photo viewer takes them, and their message ids (same order). */
    val photoBrowserList: List<PhotoEntity>
    val photoBrowserDataSource: List<String>

    /** The same for the chat's stickers. */
    val photoStickerList: List<PhotoEntity>
    val photoStickerDataSource: List<String>

    /** Whether a tap on a video-call message calls again. */
    val mTrtcImageEnable: Boolean

    /** The "you can message for free" tip is shown. */
    var addCanMessageForFreeTip: Boolean

    /** Invites the partner to a video call over the chat socket. */
    fun startTRTCCall()

    /** Shows my profile to the partner again (I had hidden it from them). */
    fun unHide()

    /** [unHide] behind a loading dialog; [action] runs once it is done. */
    fun unHideProfileWithLoading(action: () -> Unit)

    /** The next message sent answers [message]. */
    fun sendReplyMessage(message: MessageReplyCacheEntity)

    /** Shows that a reply is being typed. */
    fun replyMessageAction()

    /** Sends the voice note [file] of [duration] s as [localId]. */
    fun sendAudioFile(file: File, duration: Int, localId: String)

    /** Offers the membership plans (a free member's message could not go out). */
    fun goToUpgrade()
}

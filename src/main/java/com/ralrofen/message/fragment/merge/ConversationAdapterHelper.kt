/*
 * Builds the adapter for the chat message list and handles taps on its rows. create() makes a
 * ConversationProviderMultiAdapter, registers its footer, diff callback and the child view ids
 * that may be tapped, then attaches one click listener. That listener picks an action by view id:
 * navigation, the photo gallery, burn-after-reading images, private album access, companion
 * requests, winks and calls. Most handlers read a row from its webSocketData when that is set, and
 * otherwise from the history fields on the row itself. Network actions go through RxUtil.ioMain
 * and fragment.withLoading into an HttpResultSubscriber, whose success callbacks update the shared
 * userEntity, extraUserData, the row, the view model and the adapter.
 */
package com.ralrofen.message.fragment.merge

import android.content.Context
import android.content.Intent
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.KEY_WINK
import com.ralrofen.common.action.WinkForVerifyFactor
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.BoltInfoEntity
import com.ralrofen.common.data.entity.ChatRoomInviteInfo
import com.ralrofen.common.data.entity.IntEntity
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.RateUsDialog
import com.ralrofen.common.event.SharePrivatePhoto
import com.ralrofen.common.event.SharePrivatePhotoEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.helper.PremiumWinkIconEntity
import com.ralrofen.common.helper.PremiumWinkLottieHelper
import com.ralrofen.common.manager.ServiceConfigManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goPlayVideo
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.wink.PremiumWinkDialog
import com.ralrofen.libs.action.DelayAction
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.R
import com.ralrofen.message.activity.BurnAfterReadingImageActivity
import com.ralrofen.message.activity.PhotoLoadingFailActivity
import com.ralrofen.message.adapter.ConversationProviderMultiAdapter
import com.ralrofen.message.adapter.diffUtil.DiffConversationCallback
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.MessageViewDetectedImg
import com.ralrofen.message.entity.ReactionInfo
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.net.ChatApiService
import ok.WsManager
import java.util.Locale

/**
 * Turns row taps into actions for one conversation with one partner. ConversationMessageHelper
 * handles recall, copy, resend, reaction removal and burn-image read marks; this class handles
 * navigation and the network calls.
 */
class ConversationAdapterHelper(
    private var messageHelper: ConversationMessageHelper,
    handlerImpl: ChatFragmentHandlerImpl
) : BaseConversationHelper(handlerImpl) {

    // statuses of the chat partner for which profile and photo actions are ignored
    private val unVisibleUserStatus = arrayOf(3, 4, 5)

    /**
     * The partner's username is upper-cased with Locale.ROOT, so the result does not change with
     * the device language; a missing username passes null. The hidden-profile flag is true only
     * when isHideProfile is exactly true.
     */
    fun create(): ConversationProviderMultiAdapter {
        return ConversationProviderMultiAdapter(
            extraUserData?.username?.uppercase(Locale.ROOT),
            extraUserData?.isHideProfile == true,
            lifecycleOwner
        ).apply {
            // Both setup steps run inside apply, so the caller always gets an adapter with its
            // click ids and listeners already registered.
            initAdapter(this)
            initListener(this)
        }
    }

    private fun initAdapter(adapter: ConversationProviderMultiAdapter) {
        // A spacer view is added below the last message.
        val footView = UIHelper.inflate(context, R.layout.chat_footer_space)
        adapter.addFooterView(footView)
        // DiffConversationCallback decides which rows changed when the list is replaced through
        // the adapter's diff path.
        adapter.setDiffCallback(DiffConversationCallback())
        //长按撤回和复制
        adapter.setOnItemChildLongClickListener { _, view, position ->
            if (chatMerge.isRequesting) return@setOnItemChildLongClickListener true

            // A long press does nothing while chatMerge.isRequesting is set. In both cases the
            // listener returns true, which consumes the event so a normal click does not follow
            // it.
            messageHelper.recallOrCopyMessage(dataList, position, view)
            true
        }
        // The adapter only sends taps on views whose ids are listed here. A new tappable view must
        // be added to this list and to the when block in initListener, or its taps never arrive.
        adapter.addChildClickViewIds(
            R.id.img_send_failed, R.id.image_conversation, R.id.uploadPublicPhoto,
            R.id.uploadPrivatePhoto, R.id.checkOutSharePrivatePhoto,
            R.id.image_invite_upload_photo_conversation,
            R.id.image_private_changes_notify_others_conversation,
            R.id.allow_access_private, R.id.msgAcceptRequest, R.id.refused_access_private,
            R.id.tv_conversation, R.id.image_conversation_burn_receive, R.id.image_conversation_burn_send,
            R.id.iv_reply_image, R.id.learnMore, R.id.tvClickToSee, R.id.sticker_conversation,
            R.id.btn_conversation_reply, R.id.img_reaction_first, R.id.img_reaction_two,
            R.id.img_reaction_three, R.id.image_premium_wink_send, R.id.image_premium_wink_receive,
            R.id.ll_requestJoin, R.id.ll_accept_invite
        )
        // These ids go to the long-press listener above. image_conversation, tv_conversation and
        // sticker_conversation are in both lists, so they react to both a tap and a long press.
        adapter.addChildLongClickViewIds(
            R.id.image_conversation, R.id.reactionCl, R.id.tv_conversation,
            R.id.image_icon, R.id.image_anim, R.id.llVoice, R.id.sticker_conversation
        )
    }

    private fun initListener(adapter: ConversationProviderMultiAdapter) {
        // Every tap is dropped when extraUserData.blockedMe is 1. The position indexes dataList,
        // and every row is cast to ChatMessageViewEntity, so a row of any other type would throw a
        // ClassCastException.
        adapter.setOnItemChildClickListener { _, view, position ->
            if (extraUserData?.blockedMe == 1) return@setOnItemChildClickListener
            val mReaction: List<ReactionInfo>?
            val id = ArrayList<Any>()
            val messageItem=(dataList[position] as ChatMessageViewEntity)
            val messageId: String?
            if (messageItem.webSocketData == null) {
                mReaction = messageItem.reactionInfo
                messageId = messageItem.historyId
            } else {
                mReaction = messageItem.webSocketData?.reactionInfo
                messageId = messageItem.webSocketData?.messageId
            }

            // mIndex has two uses. It holds a reaction type in the reaction branch and a gallery
            // index in the reply-image branch. It stays -1 when nothing sets it.
            var mIndex = -1
            when (view.id) {
                // The three reaction views map to entries 0, 1 and 2 of the row's reaction list,
                // socket data first, and the tapped entry's type is passed to cancelEmojiStatus.
                // For example, tapping the second view with reactions [like, heart] passes heart's
                // type. The list must hold at least as many entries as the view's slot number.
                R.id.img_reaction_three, R.id.img_reaction_first, R.id.img_reaction_two -> {
                    val item = (dataList[position] as ChatMessageViewEntity)
                    val mReactionList: List<ReactionInfo>
                    if (item.webSocketData != null) {
                        mReactionList = item.webSocketData!!.reactionInfo
                    } else {
                        mReactionList = item.reactionInfo
                    }
                    when (view.id) {
                        R.id.img_reaction_first -> {
                            mIndex = mReactionList[0].type
                        }
                        R.id.img_reaction_two -> {
                            mIndex = mReactionList[1].type
                        }
                        R.id.img_reaction_three -> {
                            mIndex = mReactionList[2].type
                        }
                    }
                    messageHelper.cancelEmojiStatus(mIndex, item)
                }
                // Resending a failed message is handled by the message helper, using the row's
                // position.
                R.id.img_send_failed -> messageHelper.reSendFailedMessage(dataList, position)
                // Socket rows keep the quoted image URL in replyInfo.replyContent, and history
                // rows keep it in replyImage.replyImageUrl. The first entry in photoBrowserList
                // whose url matches gives the gallery index. For example, with [a, b, c] and the
                // URL b the index is 1; with no match it stays -1.
                R.id.iv_reply_image -> {
                    val itemImg = (dataList[position] as ChatMessageViewEntity)
                    val img: String?
                    if (itemImg.webSocketData != null) {
                        img = itemImg.webSocketData!!.replyInfo.replyContent
                    } else {
                        img = itemImg.replyInfo.replyImage.replyImageUrl
                    }
                    var index = 0
                    // The outer label lets return@outer leave the forEach at the first match. A
                    // plain return@forEach would only skip to the next element and would keep
                    // counting.
                    run outer@{
                        chatMerge.photoBrowserList.forEach {
                            if (it.url == img) {
                                mIndex = index
                                return@outer
                            }
                            index++
                        }
                    }
                    viewGallery(mIndex)
                }
                // The failure screen opens when the row's own url is empty and the socket data has
                // neither a local path nor a remote URL. For a history row with no socket data,
                // this reduces to item.url being empty.
                R.id.image_conversation -> {
                    val item =
                        (dataList[position] as ChatMessageViewEntity)
                    if (item.url.isEmpty() && ((item.webSocketData == null || item.webSocketData?.localPhotoPath?.isNotEmpty() != true) &&
                                (item.webSocketData == null || item.webSocketData?.url?.isNotEmpty() != true))
                    ) {
                        context.startActivity(Intent(context, PhotoLoadingFailActivity::class.java))
                        return@setOnItemChildClickListener
                    }

                    // A detectedStatus of 1 on either data source means the image is shown
                    // blurred, so the tap asks for it to be revealed instead of opening the
                    // gallery. Otherwise the gallery opens at the message id's position in
                    // photoBrowserDataSource, which is -1 if the id is not there.
                    if (item.detectedStatus == 1 || (item.webSocketData != null && item.webSocketData!!.detectedStatus == 1)) {
                        seeBlurPhoto(adapter.getItem(position) as ChatMessageViewEntity)
                    } else {
                        viewGallery(
                            chatMerge.photoBrowserDataSource.indexOf(
                                item.webSocketData?.messageId ?: item.historyId
                            )
                        )
                    }
                }
                // Blurred stickers ignore taps. Other stickers open the photo browser with a
                // one-item list at index 0 and the same extras as viewGallery.
                R.id.sticker_conversation -> {
                    val item =
                        (dataList[position] as ChatMessageViewEntity)
                    if (item.detectedStatus == 1 || (item.webSocketData != null && item.webSocketData!!.detectedStatus == 1)) {
                        return@setOnItemChildClickListener
                    }
                    val dataItem =
                        (dataList[position] as ChatMessageViewEntity)
                    go("/common/photoBrowser") {
                        withString("photos", JsonUtil.toJson(arrayListOf(dataItem.getStickerPhoto())))
                        withInt("index", 0)
                        withString("OPEN_FROM", "OPEN_FROM_chat")
                        withBoolean("IS_SHOW_REPORT", false)
                        withString("user_entity", JsonUtil.toJson(userEntity))
                        withBoolean("IS_BLOCK_FINISH_PAGE", true)
                        withString("PARAM_USER_ID", extraUserData?.userId)
                        withBoolean("is_show_top_num", false)
                    }
                }

                // Both album notices open the partner's profile with jumpToAlbum set to 2.
                R.id.checkOutSharePrivatePhoto,
                R.id.image_private_changes_notify_others_conversation,
                -> {
                    goProfile(userId = extraUserData?.userId, jumpToAlbum = 2, pageFrom = "Message_Album")
                }

                // This is ignored when the partner is hidden or the current user hides their
                // profile from the partner. Otherwise the partner's profile opens unless their
                // status is 3, 4 or 5.
                R.id.image_invite_upload_photo_conversation -> {
                    if (userEntity.hidden == 1 || UserManager.getInstance().user?.isHideProfileForUser(userEntity) == true) return@setOnItemChildClickListener
                    if (!unVisibleUserStatus.contains(extraUserData?.status)) goProfile(userId = extraUserData?.userId, pageFrom = "Message_Chat")
                }
                // Opens the current user's photo manager with only a public photo slot shown.
                // Partners with status 3, 4 or 5 block it.
                R.id.uploadPublicPhoto -> {
                    if (unVisibleUserStatus.contains(extraUserData?.status)) return@setOnItemChildClickListener
                    go("/user/managePhoto") {
                        withBoolean("show_single_public_photo", true)
                    }
                }
                // Same as the public case, but asks for the private slot by passing photo_type 2.
                R.id.uploadPrivatePhoto -> {
                    if (unVisibleUserStatus.contains(extraUserData?.status)) return@setOnItemChildClickListener
                    go("/user/managePhoto") {
                        withBoolean("show_single_public_photo", false)
                        withInt("photo_type", 2)
                    }
                }
                // When the current user hides their profile from the partner, a refused state (3)
                // stops here, and any other state starts unHide. Otherwise a granted state (1)
                // opens the access management screen, and a requested state (2) grants access
                // through doAccessRequestPrivatePhoto. Any other value does nothing. Partner
                // statuses 3, 4 and 5 block only the non-hidden paths.
                R.id.msgAcceptRequest -> {
                    if (chatMerge.currentUserUnAvailable) return@setOnItemChildClickListener
                    val currentUser = UserManager.getInstance().user
                    // canAccessMyPrivate: 1 granted, 2 requested, 3 refused
                    if (currentUser?.isHideProfileForUser(userEntity) == true) {
                        if (userEntity.canAccessMyPrivate == 3) return@setOnItemChildClickListener
                        chatMerge.unHide()
                    } else if (userEntity.canAccessMyPrivate == 1) {
                        if (unVisibleUserStatus.contains(extraUserData?.status)) return@setOnItemChildClickListener
                        go("/user/ManagePhotoAccess")
                    } else {
                        if (userEntity.canAccessMyPrivate == 2) {
                            if (unVisibleUserStatus.contains(extraUserData?.status)) return@setOnItemChildClickListener
                            doAccessRequestPrivatePhoto(adapter, position)
                        }

                    }
                }
                // Refusing is blocked when chatMerge.currentUserError is set or the partner's
                // status is 3, 4 or 5.
                R.id.refused_access_private -> {
                    if (chatMerge.currentUserError) return@setOnItemChildClickListener
                    if (unVisibleUserStatus.contains(extraUserData?.status)) return@setOnItemChildClickListener
                    doRefusedRequestPrivatePhoto(adapter, position)
                }
                // The type id and content come from the socket data when it is present, otherwise
                // from the history fields. Only the four message types below react to a tap on the
                // text view.
                R.id.tv_conversation -> {
                    val item =
                        (adapter.data[position] as ChatMessageViewEntity)
                    val typeId: Int?
                    val content: String?
                    if (item.webSocketData == null) {
                        typeId = item.messageType
                        content = item.message
                    } else {
                        typeId = item.webSocketData?.typeId
                        content = item.webSocketData?.content
                    }
                    when (typeId) {
                        // Both checks run only in a conversation with the support account, and
                        // each one compares against a string resource, ignoring case. The sender
                        // condition is false only when both sender flags are true. The two checks
                        // are independent, so a message that holds both placeholders starts both
                        // navigations.
                        MessageTypeIdEnum.TEXT.value -> {
                            val holderContent =
                                string(R.string.support_certified_place_holder)
                            val holderCommunity =
                                string(R.string.support_community_holder)
                            if (extraUserData?.isSupport == true && content?.contains(
                                    holderContent, true
                                ) == true && (!item.isHistoryItemSender || !item.isWebSocketItemSender)
                            ) {
                                go("/user/verifications", null, {})
                            }
                            if (extraUserData?.isSupport == true && content?.contains(
                                    holderCommunity, true
                                ) == true && (!item.isHistoryItemSender || !item.isWebSocketItemSender)
                            ) {
                                // The guidelines page opens in the phone's browser. Its address is
                                // the site root followed by the community_guidelines_url resource,
                                // and the same resource is used as the title.
                                jumpPhoneBrowser(
                                    context = context,
                                    url = "https://www.site.example/${string(com.ralrofen.common.R.string.community_guidelines_url)}",
                                    title = string(com.ralrofen.common.R.string.community_guidelines_url)
                                )
                            }
                        }
                        // Calls start only when chatMerge.mTrtcImageEnable is set. If the current
                        // user hides their profile from the partner, the call starts inside the
                        // unHideProfileWithLoading callback, so it begins only after unhiding.
                        MessageTypeIdEnum.MESSAGE_TYPE_TRTC.value -> {
                            if (chatMerge.mTrtcImageEnable) {
                                if (UserManager.getInstance().user?.isHideProfileForUser(userEntity) == true) {
                                    chatMerge.unHideProfileWithLoading {
                                        chatMerge.startTRTCCall()
                                    }
                                } else {
                                    chatMerge.startTRTCCall()
                                }
                            }
                        }
                        // The cover comes from the x-info local status and the URL from the row or
                        // its socket data. A null value becomes an empty string before the player
                        // is opened.
                        MessageTypeIdEnum.VIDEO.value -> {
                            val videoCover: String?
                            val videoUrl: String?

                            if (item.webSocketData == null) {
                                videoCover = item.xInfoLocalStatus().cover
                                videoUrl = item.url
                            } else {
                                videoCover = item.webSocketData!!.xInfoLocalStatus().cover
                                videoUrl =  item.webSocketData!!.url
                            }
                            goPlayVideo(ProfileVideoEntity(cover = videoCover ?: "", url = videoUrl ?: ""), extraUserData?.userId)
                        }
                        // The invite details are read from the x info of whichever source the row
                        // uses, and then passed to the topic detail screen.
                        MessageTypeIdEnum.MESSAGE_TYPE_CHAT_ROOM_INVITE.value -> {
                            val chatRoomInviteInfo: ChatRoomInviteInfo
                            if (item.webSocketData == null) {
                                chatRoomInviteInfo = item.xInfoChatRoomInviteInfo()
                            } else {
                                chatRoomInviteInfo = item.webSocketData!!.xInfoChatRoomInviteInfo()
                            }
                            go("/message/topicDetailActivity", ChatRoomInviteParams(chatRoomInviteInfo), context)
                        }
                    }
                }
                // Received burn-after-reading images are opened through seeBurnImage, which checks
                // the partner-side read time.
                R.id.image_conversation_burn_receive -> seeBurnImage(
                    adapter.getItem(
                        position
                    ) as ChatMessageViewEntity
                )
                // Sent burn-after-reading images are opened through seeBurnImageSelf, which checks
                // the current user's own read time.
                R.id.image_conversation_burn_send -> seeBurnImageSelf(
                    adapter.getItem(
                        position
                    ) as ChatMessageViewEntity
                )
                // Opens the authority screen, with no status or block checks.
                R.id.learnMore -> go("/user/authority")
                // Taking the row from adapter.getItem gives the same entity as dataList at this
                // position, and the reveal request is then sent over the socket.
                R.id.tvClickToSee -> seeBlurPhoto(adapter.getItem(position) as ChatMessageViewEntity)
                // A user who hides their profile from the partner and is not gold is sent to
                // unHide and stops here; gold users go on. The wink is sent only after needVerify
                // passes and resetRequestHiddenPopup returns false.
                R.id.btn_conversation_reply -> {
                    val currentUser = UserManager.getInstance().user
                    if (currentUser?.isHideProfileForUser(userEntity) == true && currentUser.isGold != true) {
                        chatMerge.unHide()
                        return@setOnItemChildClickListener
                    }
                    needVerify(context) {
                        if (messageHelper.resetRequestHiddenPopup(context, userEntity = userEntity)) return@needVerify
                        sendWink(WINK_CATEGORY_CHAT)
                    }
                }
                // Sent and received premium winks open the same animation dialog.
                R.id.image_premium_wink_send,
                R.id.image_premium_wink_receive,
                -> {
                    showPremiumLottieDialog(adapter.getItem(position) as ChatMessageViewEntity)
                }

                // Accepts a companion request using the partner's user id; see acceptRequest.
                R.id.ll_requestJoin -> {
                    acceptRequest(adapter.getItem(position) as ChatMessageViewEntity,position,adapter)
                }
                // Accepts a companion invite using the current user's id; see acceptInvite.
                R.id.ll_accept_invite -> {
                    acceptInvite(adapter.getItem(position) as ChatMessageViewEntity,position,adapter)
                }


            }
        }
    }

    /**
     * Sends the row's companion id together with the current user's id, and missing ids become
     * empty strings. On success, AcceptInviteSuccess receives the row, the adapter and the
     * position; any error shows its message as a toast.
     */
    private fun acceptInvite(
        item: ChatMessageViewEntity,
        position: Int,
        adapter: ConversationProviderMultiAdapter
    ) {
        ApiService.api.acceptRequestCompanion(
            item.companyInfo?.companionId ?: "",
            UserManager.getInstance().user?.userId ?: ""
        )
            .compose(RxUtil.ioMain())
            .compose(fragment.withLoading())
            .subscribe(
                HttpResultSubscriber(onSuccess = AcceptInviteSuccess(item, adapter, position), onError = {
                    ToastUtils.textToast(it.message)
                }, onComplete = {})
            )
    }

    /**
     * Uses the same API call as acceptInvite, but passes the partner's user id instead of the
     * current user's. The result is handled by AcceptRequestSuccess.
     */
    private fun acceptRequest(
        item: ChatMessageViewEntity,
        position: Int,
        adapter: ConversationProviderMultiAdapter,
    ) {
        ApiService.api.acceptRequestCompanion(
            item.companyInfo?.companionId ?: "",
            extraUserData?.userId ?: ""
        )
            .compose(RxUtil.ioMain())
            .compose(fragment.withLoading())
            .subscribe(
                HttpResultSubscriber(onSuccess = AcceptRequestSuccess(item, adapter, position), onError = {
                    ToastUtils.textToast(it.message)
                }, onComplete = {})
            )
    }

    /**
     * The whole photoBrowserList is sent as JSON, and the caller must supply the starting index
     * within it. Report and top-number display are turned off.
     */
    private fun viewGallery(index: Int) {
        go("/common/photoBrowser") {
            withString(
                "photos", JsonUtil.toJson(chatMerge.photoBrowserList)
            )
            withInt("index", index)
            withString("OPEN_FROM", "OPEN_FROM_chat")
            withBoolean("IS_SHOW_REPORT", false)
            withString("user_entity", JsonUtil.toJson(userEntity))
            withBoolean("IS_BLOCK_FINISH_PAGE", true)
            withString("PARAM_USER_ID", extraUserData?.userId)
            withBoolean("is_show_top_num", false)
        }
    }

    /**
     * Used for images the current user sent. It returns at once if iReadTime is already above 0. A
     * server result of 1 opens the viewer with the row's URL. Every success records the read
     * through updateBoltMessageSelf, and an error with the code ERROR_IM_BOLT_HAS_BEEN_READ
     * records it too, so the row stops offering the image. All errors show a toast, and onComplete
     * hides the loading indicator.
     */
    private fun seeBurnImageSelf(item: ChatMessageViewEntity) {
        val boltInfo: BoltInfoEntity
        if (item.webSocketData == null) {
            boltInfo = item.xInfoLocalBoltInfo()
        } else {
            boltInfo = item.webSocketData!!.xInfoLocalBoltInfo()
        }
        if (boltInfo.iReadTime > 0L) return
        val messageId = item.webSocketData?.messageId ?: item.historyId
        ChatApiService.chat_api.getBoltMessage(messageId).compose(RxUtil.ioMain()).compose(fragment.withLoading())
            .subscribe(HttpResultSubscriber<IntEntity>(lifecycleOwner, onSuccess = {
                if (it.result == 1) {
                    fragment.startActivity(Intent(context, BurnAfterReadingImageActivity::class.java).putExtra(
                        "bolt_image",
                        if (item.webSocketData == null) item.url else item.webSocketData!!.url
                    ))
                }
                messageHelper.updateBoltMessageSelf(messageId)
            }, onError = {
                if (it.code == ErrorCode.ERROR_IM_BOLT_HAS_BEEN_READ.code) {
                    messageHelper.updateBoltMessageSelf(messageId)
                }
                ToastUtils.textToast(it.message)
            }, onComplete = {
                fragment.dismissLoading()
            }))
    }

    /**
     * Handles received images the same way as seeBurnImageSelf, but checks oppositeReadTime and
     * records the read through updateBoltMessageOp.
     */
    private fun seeBurnImage(item: ChatMessageViewEntity) {
        val boltInfo: BoltInfoEntity
        if (item.webSocketData == null) {
            boltInfo = item.xInfoLocalBoltInfo()
        } else {
            boltInfo =item.webSocketData!!.xInfoLocalBoltInfo()
        }
        if (boltInfo.oppositeReadTime > 0L) return
        val messageId = item.webSocketData?.messageId ?: item.historyId
        ChatApiService.chat_api.getBoltMessage(messageId).compose(RxUtil.ioMain()).compose(fragment.withLoading())
            .subscribe(HttpResultSubscriber<IntEntity>(lifecycleOwner, onSuccess = {
                if (it.result == 1) {
                    fragment.startActivity(
                        Intent(
                            context,
                            BurnAfterReadingImageActivity::class.java
                        ).putExtra(
                            "bolt_image",
                            if (item.webSocketData == null) item.url else item.webSocketData!!.url
                        )
                    )
                }
                messageHelper.updateBoltMessageOp(messageId)
            }, onError = {
                if (it.code == ErrorCode.ERROR_IM_BOLT_HAS_BEEN_READ.code) {
                    messageHelper.updateBoltMessageOp(messageId)
                }
                ToastUtils.textToast(it.message)
            }, onComplete = {
                fragment.dismissLoading()
            }))

    }

    /**
     * Does nothing when WsManager.getDefault() returns null. The socket message id is sent when
     * present, otherwise historyId.
     */
    private fun seeBlurPhoto(messageItem: ChatMessageViewEntity) {
        // The request goes over the socket rather than through ApiService, so it shows no loading
        // indicator and has no success or error callback here.
        WsManager.getDefault()
            ?.sendMessage(JsonUtil.toJson(MessageViewDetectedImg(messageItem.webSocketData?.messageId ?: messageItem.historyId)))
    }

    /**
     * On success the partner's access becomes 3 (refused). An unshare event is posted, the stored
     * status for the row's room is updated, and the row is redrawn to show the answer.
     */
    private fun doRefusedRequestPrivatePhoto(adapter: BaseQuickAdapter<*, *>, position: Int) {
        // The partner id is passed through toString(), so a null userId would be sent as the text
        // null.
        ApiService.api.rejectPrivateAlbum(extraUserData?.userId.toString()).compose(RxUtil.ioMain())
            .compose(fragment.withLoading()).subscribe(HttpResultSubscriber(lifecycleOwner, onSuccess = {
                userEntity.canAccessMyPrivate = 3
                EventBusHelper.post(
                    SharePrivatePhotoEvent(
                        SharePrivatePhoto.UN_SHARE_ACTION,
                        extraUserData?.userId.toString()
                    )
                )
                adapter.data[position].let { item ->
                    if (item is ChatMessageViewEntity) {
                        // The row copies the new status from userEntity so that the redraw at
                        // notifyItemChanged shows it. The room id is taken from whichever source
                        // the row uses.
                        item.canAccessMyPrivate = userEntity.canAccessMyPrivate
                        viewModel.updateRequestAccessPrivatePhotoStatus(
                            if (item.webSocketData == null) {
                                item.roomId
                            } else {
                                item.webSocketData!!.roomId
                            },
                            userEntity.canAccessMyPrivate
                        )
                    }
                }
                adapter.notifyItemChanged(position)
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {
                fragment.dismissLoading()
            }))
    }

    /**
     * On success the partner's access becomes 1 (granted). A share event is posted, the stored
     * status for the row's room is set to 1, and the row is redrawn to show the answer.
     */
    private fun doAccessRequestPrivatePhoto(adapter: BaseQuickAdapter<*, *>, position: Int) {
        // Mirrors doRefusedRequestPrivatePhoto, but calls accessPrivateAlbum and posts
        // SHARE_ACTION.
        ApiService.api.accessPrivateAlbum(extraUserData?.userId.toString())
            .compose(RxUtil.ioMain()).compose(fragment.withLoading()).subscribe(HttpResultSubscriber(lifecycleOwner,
                onSuccess = {
                    userEntity.canAccessMyPrivate = 1
                    EventBusHelper.post(
                        SharePrivatePhotoEvent(
                            SharePrivatePhoto.SHARE_ACTION,
                            extraUserData?.userId.toString()
                        )
                    )
                    adapter.data[position].let { item ->
                        if (item is ChatMessageViewEntity) {
                            // The row's status is set to the literal 1, so that this row and the
                            // stored room status match userEntity.
                            item.canAccessMyPrivate = 1
                            viewModel.updateRequestAccessPrivatePhotoStatus(
                                if (item.webSocketData == null) {
                                    item.roomId
                                } else {
                                    item.webSocketData!!.roomId
                                }, 1
                            )
                        }
                    }
                    adapter.notifyItemChanged(position)
                }, onError = {
                    ToastUtils.textToast(it.message)
                }, onComplete = {
                    fragment.dismissLoading()
                }))
    }

    /**
     * Shows a dialog whose only action opens the current user's photo manager.
     */
    internal fun showUploadYourBestPhotoTip() {
        CustomAlertDialog(
            context = context,
            title = string(com.ralrofen.common.R.string.label_upload_your_best_photos),
            content = string(com.ralrofen.common.R.string.tips_need_upload_photo),
            rightBtnColor = com.ralrofen.common.R.color.text_theme,
            rightText = string(com.ralrofen.common.R.string.label_Add_Photos),
            rightAction = {
                go("/user/managePhoto")
            }
        ).show()
    }

    /**
     * When the must_verify_action flag is set, the action is queued in DelayAction behind a
     * WinkForVerifyFactor, which receives skipPending, and when it runs depends on that factor.
     * When the flag is off, the action runs at once.
     */
    internal fun winkNeedVerify(
        context: Context,
        skipPending: Boolean = false,
        action: () -> Unit,
    ) {
        // 检查配置状态
        if (boolean(com.ralrofen.common.R.bool.must_verify_action)) {
            DelayAction.getInstance()
                .addFactor(WinkForVerifyFactor(context, skipPending, action))
                .setAction { action() }.execute()
        } else {
            action()
        }
    }


    /**
     * On success the partner can no longer be winked: canWink is set to 0 on userEntity and
     * extraUserData and in the view model for the room, and an UpdateUserStateEvent is posted. The
     * configured curWinkCnt is incremented, which needs configLiveDate to hold a value. The
     * analytics event marks Default Setting as 1 when no wink method is stored under KEY_WINK. The
     * rate dialog may follow if the new_append_rate_rule flag is set.
     */
    internal fun sendWink(winkType: String) {
        ApiService.api.sendWink(
            userEntity.userId,
            UserManager.getInstance().user?.userId ?: "",
            null,
            winkType
        ).compose(RxUtil.ioMain()).compose(fragment.withLoading())
            .subscribe(HttpResultSubscriber(lifecycleOwner, onSuccess = {
                userEntity.canWink = 0
                extraUserData?.canWink = 0
                viewModel.updateConversationCanWinkByRoomId(extraUserData?.roomId.toString(), 0)
                (ServiceConfigManager.getInstance().configLiveDate.value!!.curWinkCnt++)
                SharedPreferenceUtil.put("KEY_WINK_COUnT_TODAY", 1)
                EventBusHelper.post(
                    UpdateUserStateEvent(
                        userId = userEntity.userId, canWink = 0
                    )
                )
                val method_wink = SharedPreferenceUtil.get(KEY_WINK, "")
                AnalysisHelper.logEvent(
                    "User_profile_Wink_Successful",
                    mapOf("Wink Types" to method_wink, "Default Setting" to if (method_wink.isEmpty()) "1" else "0")
                )
                if (boolean(com.ralrofen.common.R.bool.new_append_rate_rule)) {
                    showRateUsDialog("key_is_show_rate_in_wink")
                }
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {}))
    }

    /**
     * Each preference key shows the rate dialog at most once. The key is set to true right after
     * the first display.
     */
    private fun showRateUsDialog(form: String) {
        if (!SharedPreferenceUtil.get(form, false)) {
            RateUsDialog(context).show()
            SharedPreferenceUtil.put(form, true)
        }
    }

    /**
     * Sends a wink that carries a chat room invite. On success it resets canWink the same way
     * sendWink does, but does not change the wink counter or log analytics; it shows a success
     * toast instead.
     */
    internal fun sendTopicMsgByHttp(winkMsg: String, roomId: String, roomName: String) {
        val mApi = ApiService.api
        mApi.sendWinkForInviteChatRoom(
            userEntity.userId,
            UserManager.getInstance().user?.userId ?: "",
            message = winkMsg,
            roomId = roomId,
            roomName = roomName
        ).compose(RxUtil.ioMain()).compose(fragment.withLoading())
            .subscribe(HttpResultSubscriber(lifecycleOwner, onSuccess = {
                userEntity.canWink = 0
                extraUserData?.canWink = 0
                viewModel.updateConversationCanWinkByRoomId(extraUserData?.roomId.toString(), 0)
                ToastUtils.textToast(string(com.ralrofen.common.R.string.label_wink_sent), ToastUtils.TOAST_LEVEL_SUCCESS)
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {}))
    }

    /**
     * Sends the card with the greeting_card_engine string resource. A success does nothing, and
     * the middle lambda shows the error message as a toast.
     */
    internal fun sendGreetingCardByHttp(attachID: String, cardId: String, message: String) {
        ApiService.api.sendGreetingCard(
            userEntity.userId,
            attachID,
            cardId,
            message,
            string(com.ralrofen.common.R.string.greeting_card_engine)
        ).compose(RxUtil.ioMain()).compose(fragment.withLoading()).subscribe(
            HttpResultSubscriber(
                lifecycleOwner,
                {},
                { ToastUtils.textToast(it.message) },
                {}
            )
        )
    }

    /**
     * The row's x_info is parsed as a PremiumWinkIconEntity, and its name and id select the
     * animation. If no entity matches, the method returns without a dialog. Any exception, such as
     * from malformed x_info, is logged instead of being thrown back into the click handler.
     */
    private fun showPremiumLottieDialog(itemData: ChatMessageViewEntity) {
        try {
            val xInfo =
                if (itemData.webSocketData == null) itemData.x_info else itemData.webSocketData!!.x_info
            val lottieItemData = JsonUtil.fromJson(xInfo, PremiumWinkIconEntity::class.java)

            val premiumWinkEntity = PremiumWinkLottieHelper.getPremiumWinkEntityFromXInfo(
                lottieItemData.name, lottieItemData.id
            ) ?: return

            // The event name ends with the entity's name. For example, a name of rose gives
            // premium_wink_chat_page_click_lottie_play_rose.
            AnalysisHelper.logEvent("premium_wink_chat_page_click_lottie_play_${premiumWinkEntity.name}")

            PremiumWinkDialog(context, premiumWinkEntity).show()
        } catch (e: Exception) {
            Flog.e(e.message)
        }
    }
}

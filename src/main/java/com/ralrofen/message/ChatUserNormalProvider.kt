package com.ralrofen.message

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.penfeizhou.animation.apng.APNGDrawable
import com.github.penfeizhou.animation.loader.AssetStreamLoader
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.PhotoCropHelper
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.userNeedShowVerifyIncomeIcon
import com.ralrofen.common.util.userNeedShowVerifyMIcon
import com.ralrofen.common.view.BadgeView
import com.ralrofen.common.widget.ConversationSwipeMenuLayout
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.firstLetterUppercase
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.adapter.OnConversationItemClickListener
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.msgenum.ChatConversationListTypeEnum
import com.ralrofen.message.msgenum.ConversationClickEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import java.util.regex.Pattern

/**
 * Binds one NORMAL conversation row: presence dot, badges, last-message summary, name, avatar,
 * unread count and the swipe pin/delete actions. Every view's state is set on each bind, because
 * holders are recycled between rows.
 */
class ChatUserNormalProvider(
    private val mOnItemClickListener: OnConversationItemClickListener?,
    private val isNeedDisableSwipeEnable: Boolean = false
) : BaseItemProvider<ChatUsersListEntity>() {

    override val itemViewType: Int
        get() = ChatConversationListTypeEnum.NORMAL.value

    override val layoutId: Int
        get() = R.layout.item_chat_users

    /**
     * Status values that count as not visible. For these, the name is greyed and the avatar URL is
     * withheld, the same as for blocked or hidden profiles.
     */
    private val unVisibleUserStatus = arrayOf(3, 4, 5)

    private val matchExpiredColor by lazy {
        context.color(com.ralrofen.common.R.color.text_sub_theme)
    }
    private val matchNormalColor by lazy {
        context.color(com.ralrofen.common.R.color.text_theme)
    }

    /**
     * Shared guard for the badge icons: support, team channel and blocked-me rows never show
     * premium or verification badges.
     */
    private fun ChatUsersListEntity.iconsCommonVisible(): Boolean =
        !this.isSupport && !this.isTeamChannel && !this.isBlockedMe

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: ChatUsersListEntity) {
        // An empty or non-numeric messageType makes toInt() throw, and the row then falls back to
        // MESSAGE_TYPE_UN_KNOW. An empty messageType still never shows "[Unsupported Messages]",
        // because the summary switch below is skipped when messageType is empty.
        val convertMessageTypeId: Int = try {
            val messageTypeId = MessageTypeIdEnum.fromInt(item.messageType.toInt())
            // Returning here skips every binding step below for this row.
            if (messageTypeId.value == MessageTypeIdEnum.MESSAGE_TYPE_BOLT.value
                && !boolean(com.ralrofen.common.R.bool.need_message_bolt)
            ) {
                // Bolt conversations are not shown when the need_message_bolt flag is off
                return
            }
            messageTypeId.value
        } catch (e: Exception) {
            MessageTypeIdEnum.MESSAGE_TYPE_UN_KNOW.value
        }
        val conversationItemRoot =
            helper.getView<ConversationSwipeMenuLayout>(R.id.conversationItemRoot)
                .apply {
                    // Swipe is only ever turned off here, never back on. The flag is fixed for the
                    // provider's lifetime, so every row gets the same setting.
                    if (isNeedDisableSwipeEnable) {
                        setSwipeEnable(false)
                    }
                }
        val topTip = helper.getView<ImageView>(R.id.topTip)
        topTip.visible(item.topTime > 0)
        helper.getView<View>(R.id.conversationDivider)

        // Recently-online still needs status 1, so a user with another status shows no dot even
        // when recently active.
        var isOnlineVisible: Boolean =
            ((item.isOnline && item.status == 1) || item.isOnLineRecently)
                    && item.isSupport.not()
                    && item.isTeamChannel.not()
                    && item.isBlockedMe.not()
                    && item.status == 1
        val onlineView = helper.getView<View>(R.id.ivOnline)
        onlineView.visible(isOnlineVisible)
        // Online wins over recently-online. When neither flag is set the background is left
        // unchanged, but the dot is hidden in that case anyway.
        if(item.isOnline) {
            onlineView.background = onlineView.context.drawable(com.ralrofen.common.R.drawable.shape_online)
        } else if (item.isOnLineRecently) {
            onlineView.background = onlineView.context.drawable(com.ralrofen.common.R.drawable.shape_online_recent)
        }

        val tagPremium = helper.getView<View>(R.id.tag_premium)
        // Premium and Premium Plus never show together; Plus takes precedence.
        tagPremium.visible(item.status == 1 && item.isGold && item.iconsCommonVisible() && !item.isPremiumPlus)

        val ivPremiumPlus = helper.getView<ImageView>(R.id.ivPremiumPlus)
        ivPremiumPlus.visible(item.status == 1 && item.isPremiumPlus && item.iconsCommonVisible())

        val ivVerifyPhoto = helper.getView<ImageView>(R.id.ivVerifyPhoto)
        ivVerifyPhoto.visible(item.status == 1 && item.isVerified && item.iconsCommonVisible())

        val ivVerifyIncome = helper.getView<View>(R.id.ivVerifyIncome)
        val incomVerified =
            (userNeedShowVerifyIncomeIcon(
                item.incomeVerified(),
                item.gender
            ) ||
                    userNeedShowVerifyMIcon(
                        item.multiMillionaireVerified(), item.gender
                    )
                    )
        // The income icon needs a gender-specific verification and a visible row. It also needs
        // the current user to be gold, or the entry to opt in with displayCertifiedIncomeIcon ==
        // 1.
        val isVisible = if (incomVerified && item.status == 1 && item.iconsCommonVisible()) {
            UserManager.getInstance().user?.isGold == true ||
                    item.displayCertifiedIncomeIcon == 1
        } else {
            false
        }
        ivVerifyIncome.visible(isVisible)

        // Timestamps are in seconds and are converted to milliseconds, e.g. 1700000000 becomes
        // 1700000000000. With no last message (value <= 0), the conversation's creation time is
        // used.
        helper.getView<TextView>(R.id.tvTime).text =
            if (item.lastMessageCreated <= 0) {
                DateUtils.getConversationTime(item.created * 1000)
            } else {
                DateUtils.getConversationTime(item.lastMessageCreated * 1000)
            }

        val tvLastMessage = helper.getView<TextView>(R.id.tvLastMessage)
        var tvLastMsgStr = item.lastMessage
        val iv_emoji = helper.getView<ImageView>(R.id.iv_emoji)
        iv_emoji.gone()

        var isDisplayDot = false
        if (item.messageType.isNotEmpty()) {
            if (item.sentMessageToUserStatus == 0 && item.newMessageCnt > 0 && !isSender(item.lastMessageSenderId) && !item.isSupport && !item.isTeamChannel) {
                isDisplayDot = true
            }
            // Types with no branch, or an empty branch (WINK, MATCH, REPLY, VIDEO and others),
            // keep item.lastMessage unchanged as the summary.
            when (convertMessageTypeId) {
                MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value -> {
                    tvLastMsgStr = if (isSender(item.lastMessageSenderId)) {
                        string(R.string.sender_recall)
                    } else {
                        String.format(string(R.string.receiver_recall), item.username)
                    }
                }

                MessageTypeIdEnum.IMAGE.value -> {
                    tvLastMsgStr = if (isSender(item.lastMessageSenderId)) {
                        if (item.xInfoTentorGif().tentorGif == 1) {
                            string(R.string.summary_gif_send)
                        } else {
                            if (item.xTentorCardInfo().type == "greeting_cards") {
                                string(R.string.summary_gif_card)
                            } else {
                                string(R.string.summary_image_send)
                            }
                        }
                    } else {
                        if (item.xInfoTentorGif().tentorGif == 1) {
                            string(R.string.summary_gif_receive)
                        } else {
                            if (item.xTentorCardInfo().type == "greeting_cards") {
                                string(R.string.summary_gif_card_receive)
                            } else {
                                string(R.string.summary_image_receive)
                            }
                        }
                    }
                }

                MessageTypeIdEnum.MESSAGE_TYPE_CHANGE_CHAT_THEME.value -> {
                    tvLastMsgStr = if (isSender(item.lastMessageSenderId)) {
                        string(R.string.change_chat_theme, "You")
                    } else {
                        String.format(string(R.string.change_chat_theme), item.username)
                    }
                }

                MessageTypeIdEnum.MESSAGE_TYPE_CLEAR_CHAT_THEME.value -> {
                    tvLastMsgStr = if (isSender(item.lastMessageSenderId)) {
                        string(R.string.clear_chat_theme, "You")
                    } else {
                        String.format(string(R.string.clear_chat_theme), item.username)
                    }
                }

                MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value -> {
                    tvLastMsgStr = string(R.string.summary_sticker)
                }

                MessageTypeIdEnum.VOICE.value -> {
                    tvLastMsgStr = string(R.string.summary_audio)
                }

                MessageTypeIdEnum.TEXT.value,
                MessageTypeIdEnum.MESSAGE_TYPE_AUTO_REPLY.value -> {
                    // Your own text is shown as sent; received text goes through deleteSugar
                    // first.
                    tvLastMsgStr = if (isSender(item.lastMessageSenderId)) {
                        item.lastMessage
                    } else {
                        StringUtils.deleteSugar(item.lastMessage)
                    }
                }

                MessageTypeIdEnum.WINK.value -> {}

                MessageTypeIdEnum.MESSAGE_TYPE_VOICE_CALL.value -> {
                    tvLastMsgStr = string(R.string.summary_wink)
                }

                MessageTypeIdEnum.MESSAGE_TYPE_TRTC.value -> {
                    tvLastMsgStr = string(com.ralrofen.common.R.string.video_call)
                }

                MessageTypeIdEnum.MATCH.value -> {}
                MessageTypeIdEnum.ACCEPT_PRIVATE_ALBUM_REQUEST.value -> {
                    tvLastMsgStr = if (isSender(item.lastMessageSenderId)) {

                        string(R.string.access_you_private_photo, item.username)
                    } else {

                        string(R.string.user_share_private, item.username)
                    }
                }

                MessageTypeIdEnum.PRIVATE_ALBUM_REQUEST.value -> {
                    tvLastMsgStr = if (isSender(item.lastMessageSenderId)) {
                        string(R.string.label_chat_sent_request_private_photo, item.username)
                    } else {
                        String.format(
                            string(R.string.label_chat_receive_request_private_photo).toString(),
                            StringUtils.deleteSugar(item.username)
                        )
                    }
                }

                MessageTypeIdEnum.MESSAGE_TYPE_REQUEST_UPLOAD_PHOTO.value -> {
                    tvLastMsgStr = if (isSender(item.lastMessageSenderId)) {
                        string(R.string.sent_request_upload_photo, item.username)
                    } else {
                        String.format(
                            string(R.string.receive_request_upload_photo).toString(),
                            StringUtils.deleteSugar(item.username)
                        )
                    }
                }

                MessageTypeIdEnum.MESSAGE_TYPE_BOLT.value -> {
                    tvLastMsgStr = if (isSender(item.lastMessageSenderId)) {
                        string(R.string.you_sent_a_photo)
                    } else {
                        string(R.string.sent_you_a_photo)
                    }
                }

                MessageTypeIdEnum.MESSAGE_TYPE_PREMIUM_WINK.value -> {

                    tvLastMsgStr = if (isSender(item.lastMessageSenderId)) {
                        string(R.string.you_sent_a_premium_wink)
                    } else {
                        string(R.string.sent_you_a_premium_wink)
                    }
                }

                MessageTypeIdEnum.MESSAGE_TYPE_CHAT_ROOM_INVITE.value -> {
                    tvLastMsgStr = item.lastMessage
                    val topicInfo = item.xInfoInviteTopicInfo()
                    if(topicInfo.name.isNotEmpty()){
                        tvLastMsgStr = "Come and join me in the topic chatroom \"${topicInfo.name}\"."
                    }
                }

                MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value,
                MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value -> {
                    // Icon stickers show a text description, or "[Sticker]" when none is found.
                    // Animated stickers get empty text and show the APNG image instead.
                    val title = if(convertMessageTypeId == MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value) {
                        ChatStickerHelper.getIconDescription(item.lastMessage) ?: "[Sticker]"
                    } else ""
                    tvLastMsgStr = title.lowercase().firstLetterUppercase()

                    val stream = AssetStreamLoader(
                        context,
                        ChatStickerHelper.getJson(item.lastMessage)
                    )
                    // The drawable is built for both sticker types but attached only for animated
                    // ones.
                    val apngDrawable = APNGDrawable(stream)
                    if(convertMessageTypeId == MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value) {
                        iv_emoji.gone()
                    } else {
                        iv_emoji.visible()
                        iv_emoji.setImageDrawable(apngDrawable)
                    }
                }

                MessageTypeIdEnum.MESSAGE_TYPE_TEAM_CHANNEL.value,
                MessageTypeIdEnum.MESSAGE_TYPE_SUPPORT_VERIFY.value -> {
                    val jumpInfo = item.xInfoTeamChannelJumpInfo()
                    tvLastMsgStr = item.lastMessage
                    // Non-greedy, so "[[a]] and [[b]]" yields two separate placeholders. They are
                    // replaced in order by replaceList entries at the same index. Placeholders
                    // beyond the list's size stay in the text literally.
                    val p = Pattern.compile("\\[\\[(.*?)\\]\\]")
                    val m = p.matcher(tvLastMsgStr)
                    val targetList = mutableListOf<String>()
                    while (m.find()) {
                        targetList.add(m.group())
                    }
                    targetList.forEachIndexed { index, s ->
                        if (index < jumpInfo.replaceList.size) {
                            val replaceItem = jumpInfo.replaceList[index]
                            tvLastMsgStr =
                                tvLastMsgStr.replaceFirst(s, replaceItem.replaceContent, false)
                        }
                    }
                }

                MessageTypeIdEnum.MESSAGE_TYPE_REHOST_COMPANION.value -> {
                    tvLastMsgStr = string(R.string.chat_companion_rehost)
                }

                MessageTypeIdEnum.MESSAGE_TYPE_ASK_JOIN_COMPANION.value -> {
                    tvLastMsgStr = string(R.string.chat_companion_join)
                }

                MessageTypeIdEnum.MESSAGE_TYPE_LIKE_COMPANION.value -> {
                    tvLastMsgStr = string(R.string.chat_companion_like)
                }

                MessageTypeIdEnum.MESSAGE_TYPE_UN_KNOW.value -> {
                    tvLastMsgStr = "[Unsupported Messages]"
                }
                MessageTypeIdEnum.MESSAGE_TYPE_INVITE_COMPANION.value -> {
                    tvLastMsgStr = string(R.string.chat_companion_invite)
                }

                MessageTypeIdEnum.MESSAGE_TYPE_GOLD.value -> {
                    // The match is case-sensitive, so only an upper-case "PREMIUM" is swapped for
                    // the localized label.
                    tvLastMsgStr = if (boolean(com.ralrofen.common.R.bool.app_has_premium_plus)) {
                        item.lastMessage.replace(
                            "PREMIUM",
                            string(com.ralrofen.common.R.string.label_premium),
                            false
                        )
                    } else {
                        item.lastMessage
                    }
                }
            }
        }
        // An expired match replaces whatever summary was built above, unless the row is a real
        // chat. The colour is set in both branches so a recycled view does not keep the grey.
        if (item.matchedExpired() && item.realChat != 1 && item.matchedExpiredTime > 0) {
            tvLastMsgStr = String.format(
                string(R.string.match_expired_time),
                DateUtils.getConversationTimeOnlyDay(((item.matchedExpiredTime * 1000)))
            )
            tvLastMessage.setTextColor(matchExpiredColor)
        } else {
            tvLastMessage.setTextColor(matchNormalColor)
        }

        val llReactionTitle: LinearLayout = helper.getView(R.id.llReactionTitle)
        // Reaction types 2, 3 and 4 map to drawables, and any other value above 1 gives a null
        // image. While a reaction shows, the text summary is hidden.
        if (item.reactionType > 1) {
            llReactionTitle.visible(true)
            tvLastMessage.visible(false)
            helper.setImageDrawable(
                R.id.imgLastReaction,
                getReactionDrawable(item.reactionType.toString())
            )
        } else {
            llReactionTitle.visible(false)
            tvLastMessage.visible(true)
        }

        // A draft takes precedence over every summary computed above, including the expired-match
        // text.
        if (item.draft.isEmpty()) {
            // Newlines count as whitespace, so "a\n\nb" becomes "a b".
            tvLastMsgStr = tvLastMsgStr.replace(Regex("\\s{2,}"), " ")
            tvLastMsgStr = tvLastMsgStr.replace(Regex("(?m)^\\s*\$(\\n|\\r\\n)"), "")
            val username = UserManager.getInstance().user?.username ?: ""
            // matches() needs the whole name to be all upper-case letters, a single capitalised
            // word, or all lower-case letters. "anna", "ANNA" and "Anna" match; "anna1" and "AnNa"
            // do not. An empty name also matches.
            val regex = "[A-Z]*|^[A-Z][a-z]*|[a-z]*"
            val isLowerCase = username.matches(Regex(regex))
            tvLastMessage.text = when {
                // Only for support rows whose text lacks the current username is the upper-casing
                // of that username skipped. In every other case, exact-case occurrences of the
                // current user's name are upper-cased.
                isLowerCase && !tvLastMsgStr.contains(username) && item.isSupport -> {
                    StringUtils.replaceSugarEmail(tvLastMsgStr)
                }

                else -> {
                    StringUtils.replaceSugarEmail(tvLastMsgStr)?.replace(
                        username,
                        username.uppercase(),
                        false
                    )
                }
            }
        } else {
            val draftStr = "Draft: ${item.draft}"
            val spannableString = SpannableString(draftStr)
            val color = Color.parseColor("#FFEA5043")
            val foregroundSpan = ForegroundColorSpan(color)
            // Colours only the first 7 characters, which is exactly the "Draft: " prefix.
            spannableString.setSpan(foregroundSpan, 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            tvLastMessage.maxLines = 1
            tvLastMessage.setSingleLine()
            tvLastMessage.ellipsize = TextUtils.TruncateAt.END
            tvLastMessage.text = spannableString
        }

        var usernameLabel: String

        val tvUsername = helper.getView<TextView>(R.id.tvUsername)

        // Unavailable users are greyed, except the team channel, which keeps the theme colour. For
        // available users, only an expired match greys the name.
        if ((item.blockedMe == 1) || item.isHideProfile || unVisibleUserStatus.contains(item.status)) {
            if (string(com.ralrofen.common.R.string.team_channel).equals(item.username, true)) {
                tvUsername.setTextColor(tvUsername.color(com.ralrofen.common.R.color.text_theme))
            } else {
                tvUsername.setTextColor(tvUsername.color(com.ralrofen.common.R.color.color_888888))
            }
        } else {
            if (item.matchedExpired()) {
                tvUsername.setTextColor(tvUsername.color(com.ralrofen.common.R.color.color_888888))
            } else {
                tvUsername.setTextColor(tvUsername.color(com.ralrofen.common.R.color.text_theme))
            }
        }

        // The team channel is recognised by a case-insensitive name match and is shown under the
        // upper-cased app-specific label instead.
        usernameLabel = if (string(com.ralrofen.common.R.string.team_channel)
                .equals(item.username, true)
        ) String.format(
            string(com.ralrofen.common.R.string.team_channel_app_name),
            string(com.ralrofen.common.R.string.app_full_name)
        ).uppercase()
        else item.username

        tvUsername.text = usernameLabel

        val sdvAvatar = helper.getView<ImageView>(R.id.sdvAvatar)
        // Support and team channel rows always load their avatar. Other hidden, blocked or
        // unavailable users get null, which shows the placeholder/error drawable.
        val showUrl =
            if ((!item.isHideProfile && item.blockedMe != 1 && !unVisibleUserStatus.contains(item.status))
                || item.isSupport || item.isTeamChannel
            ) item.avatar else null
        val currentResId =
            if (item.isHideProfile) com.ralrofen.common.R.drawable.icon_hiden_profile_message
            else com.ralrofen.common.R.drawable.icon_hiden_userprofile

        // The crop is applied before loading; Glide receives the cropped path and draws it as a
        // circle.
        PhotoCropHelper(
            sdvAvatar.context,
            showUrl,
            item.cropInfo
        ).crop { croppedPath ->
            Glide.with(sdvAvatar).asBitmap()
                .placeholder(currentResId)
                .error(currentResId)
                .load(croppedPath)
                .priority(Priority.HIGH)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(sdvAvatar)
        }
        helper.getView<ImageView>(R.id.ivMatch).gone()

        val clConversationRoot =
            helper.getView<ConstraintLayout>(R.id.clConversationRoot)
        val tvUnreadMessage = helper.getView<BadgeView>(R.id.tvUnreadMessage)

        tvUnreadMessage.visible(item.newMessageCnt > 0)
        tvUnreadMessage.badgeNum = item.newMessageCnt

        helper.getView<TextView>(R.id.conversationPinWording).text =
            if (item.topTime > 0) string(R.string.conversation_un_pin) else
                string(R.string.conversation_pin_to_top)
        helper.getView<ImageView>(R.id.conversationPin)
            .apply {
                setImageDrawable(
                    if (item.topTime > 0) drawable(R.drawable.icon_conversation_unpin) else drawable(
                        R.drawable.icon_conversation_pin
                    )
                )
            }
        val llPin = helper.getView<LinearLayout>(R.id.llPin)
        val llDelete = helper.getView<LinearLayout>(R.id.llDelete)
        // The position is looked up by userId at click time, not captured at bind time, so it
        // stays correct after the list changes. Duplicate userIds fire the listener once per
        // match, and no match fires nothing.
        llPin.click {
            getAdapter()?.data?.forEachIndexed { pos, entity ->
                if (entity.userId == item.userId) {
                    val type =
                        if (item.topTime > 0) ConversationClickEnum.CONVERSATION_UNPIN
                        else ConversationClickEnum.CONVERSATION_PIN
                    mOnItemClickListener?.onItemClick(getAdapter(), llPin, pos, type)
                }
            }
        }
        llDelete.click {
            getAdapter()?.data?.forEachIndexed { pos, entity ->
                if (entity.userId == item.userId) {
                    mOnItemClickListener?.onItemClick(
                        getAdapter(),
                        llDelete,
                        pos,
                        ConversationClickEnum.CONVERSATION_DELETE
                    )
                }
            }
        }

        // A team channel that is not open ("1") cannot be pinned or deleted. Both actions are made
        // visible again otherwise, because the views are recycled.
        if(convertMessageTypeId == MessageTypeIdEnum.MESSAGE_TYPE_TEAM_CHANNEL.value && item.isTeamChannelOpen() != "1"){
            llDelete.gone()
            llPin.gone()
        }else{
            llDelete.visible()
            llPin.visible()
        }
        clConversationRoot.click {
            getAdapter()?.data?.forEachIndexed { pos, entity ->
                if (entity.userId == item.userId) {
                    mOnItemClickListener?.onItemClick(
                        getAdapter(),
                        clConversationRoot,
                        pos,
                        ConversationClickEnum.CONVERSATION_ITEM
                    )
                }
            }
        }
        val tvYourTurn: TextView = helper.getView(R.id.tvYourTurn)
        when (convertMessageTypeId) {
            MessageTypeIdEnum.TEXT.value,
            MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value,
            MessageTypeIdEnum.IMAGE.value,
            MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value,
            MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value,
            MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value,
            MessageTypeIdEnum.MESSAGE_TYPE_TENOR_GIF.value,
            MessageTypeIdEnum.VOICE.value,
            MessageTypeIdEnum.VIDEO.value -> {
                tvYourTurn.gone()
            }

            else -> {
                tvYourTurn.gone()
            }
        }
    }

    /**
     * With no logged-in user, this is true only when the sender id is also null.
     */
    private fun isSender(lastMessageSenderId: String?): Boolean {
        return UserManager.getInstance().user?.userId == lastMessageSenderId
    }

    private fun getReactionDrawable(reactionType: String?): Drawable?{
        return when(reactionType){
            "2" -> BaseApplication.gContext.drawable(com.ralrofen.common.R.drawable.emoji_love_3)
            "3" -> BaseApplication.gContext.drawable(com.ralrofen.common.R.drawable.emoji_kiss_3)
            "4" -> BaseApplication.gContext.drawable(com.ralrofen.common.R.drawable.emoji_nice_3)
            else -> null
        }
    }
}

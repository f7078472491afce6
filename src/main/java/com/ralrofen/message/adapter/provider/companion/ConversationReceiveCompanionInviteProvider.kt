/*
 * Renders a received companion-invite message, taking CompanionInfo from the message or, failing
 * that, from its webSocketData. bindCompanionViewHolder fills the card with the invite tip. When
 * the fun_event_logic_optimization bool resource is true, an accept button is shown, shown as
 * attending, or hidden, depending on expectedTime and joinStatus. buildContent separately builds
 * spanned text from HTML content with an optional accept link that routes to the request-companion
 * screen.
 */
package com.ralrofen.message.adapter.provider.companion

import android.text.Html
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.CompanionInviteEntity
import com.ralrofen.common.router.go
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.clickable
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.CompanionInfo
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * chatUserIsHideProfile decides, in buildContent, whether the accept link is appended.
 */
class ConversationReceiveCompanionInviteProvider(private val chatUserIsHideProfile: Boolean) : MessageBaseItemProvider() {

    override val itemViewType: Int =
        MessageTypeIdEnum.MESSAGE_TYPE_INVITE_COMPANION.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int = R.layout.item_conversation_companion_receive_invite


    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)

        //take companion info from the message, falling back to its socket data
        var companionInfo: CompanionInfo? = item.companyInfo
        if (companionInfo == null) {
            companionInfo = item.webSocketData?.companyInfo
        }

        // setGone with false makes the reaction area visible again on a recycled holder, so it is
        // hidden only when there is no companion info.
        helper.setGone(R.id.reactionCl, companionInfo == null)

        companionInfo?.let {
            // Resolves the same message-then-socket-data fallback already held in companionInfo.
            val thisCompanionInfo = item.companyInfo ?: item.webSocketData?.companyInfo
            bindCompanionViewHolder(thisCompanionInfo, helper, string(R.string.chat_companion_invite))
            if (boolean(com.ralrofen.common.R.bool.fun_event_logic_optimization)) {
                val tvAttend = helper.getView<TextView>(R.id.tv_attend)
                val ivAttending = helper.getView<ImageView>(R.id.iv_attending)
                val llAcceptInvite = helper.getView<LinearLayout>(R.id.ll_accept_invite)
                // Hiding the button first means joinStatus values other than 0 or 1 leave it
                // hidden, and a recycled holder never keeps a previous row's button state.
                llAcceptInvite.gone()
                when {
                    // This branch is tested first, so when isBeforeTime is true for expectedTime
                    // the button stays hidden whatever joinStatus is.
                    DateUtils.isBeforeTime(companionInfo.expectedTime) -> {
                        llAcceptInvite.gone()
                    }
                    // 邀约未加入
                    companionInfo.joinStatus == 0 -> {
                        ivAttending.gone()
                        llAcceptInvite.visible()
                        llAcceptInvite.background =
                            drawable(context, com.ralrofen.common.R.drawable.shape_request_companion_btn)
                        tvAttend.setTextColor(color(context, com.ralrofen.common.R.color.text_theme))
                        tvAttend.text = string(com.ralrofen.common.R.string.btn_accept_first_uppercase)
                        llAcceptInvite.isEnabled = true
                    }
                    // 邀约已加入
                    companionInfo.joinStatus == 1 -> {
                        // The attending state shows iv_attending, uses the disabled background,
                        // grey text and the attending label, and turns isEnabled off.
                        llAcceptInvite.visible()
                        ivAttending.visible()
                        llAcceptInvite.background =
                            drawable(context, com.ralrofen.common.R.drawable.shape_requestion_companion_btn_disable)
                        tvAttend.setTextColor(color(context, com.ralrofen.common.R.color.color_888888))
                        tvAttend.text = string(com.ralrofen.common.R.string.label_attending)
                        llAcceptInvite.isEnabled = false
                    }
                }
            }



        }

    }

    /**
     * Parses content as HTML. Unless chatUserIsHideProfile is set, it then adds a newline and a
     * clickable "Click to Accept" that routes to /moment/requestCompanion with xInfo passed as the
     * serializable "companion_invite" extra. The result is wrapped as a SpannedString.
     */
    private fun buildContent(content: String, xInfo: CompanionInviteEntity): SpannedString {
        val builder = SpannableStringBuilder()
        builder.append(Html.fromHtml(content))
        if (!chatUserIsHideProfile) {
            builder.append("\n")
            // click here
            builder.clickable("Click to Accept") {
                go("/moment/requestCompanion", context) {
                    withSerializable("companion_invite", xInfo)
                }
            }

        }


        return SpannedString(builder)
    }
}

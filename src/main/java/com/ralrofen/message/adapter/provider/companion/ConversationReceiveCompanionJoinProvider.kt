/*
 * Renders a received ask-to-join companion message, taking CompanionInfo from the message or else
 * from its webSocketData. setView fills the card through bindCompanionViewHolder with the join
 * tip. When the fun_event_logic_optimization bool resource is true, it also sets the
 * ll_requestJoin button from expectedTime and joinStatus, the same way the invite provider sets
 * its accept button.
 */
package com.ralrofen.message.adapter.provider.companion

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.util.DateUtils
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

class ConversationReceiveCompanionJoinProvider(private val chatUserName: String) : MessageBaseItemProvider() {

    /**
     * The view type is the ask-to-join id plus the receive flag, so only incoming join requests
     * reach this provider.
     */
    override val itemViewType: Int =
        MessageTypeIdEnum.MESSAGE_TYPE_ASK_JOIN_COMPANION.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int = R.layout.item_conversation_companion_receive


    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)

        //take companion info from the message, falling back to its socket data
        var companionInfo: CompanionInfo? = item.companyInfo
        if (companionInfo == null) {
            companionInfo = item.webSocketData?.companyInfo
        }

        // setView is called even when companionInfo is null. bindCompanionViewHolder then fills
        // fallback text, and the button logic sees null.
        setView(companionInfo, helper)


    }


    private fun setView(companionInfo: CompanionInfo?, helper: BaseViewHolder) {
        bindCompanionViewHolder(companionInfo, helper, string(R.string.chat_companion_join))
        if (boolean(com.ralrofen.common.R.bool.fun_event_logic_optimization)) {
            val tvAttend = helper.getView<TextView>(R.id.tv_attend)
            val ivAttending = helper.getView<ImageView>(R.id.iv_attending)
            val llRequestJoin = helper.getView<LinearLayout>(R.id.ll_requestJoin)
            // Hidden first so that a null companionInfo, or a joinStatus other than 0 or 1, leaves
            // the button hidden on a recycled holder as well.
            llRequestJoin.gone()
            when {
                // A null companionInfo passes 0L to isBeforeTime. Because this branch comes first,
                // a true result hides the button before joinStatus is checked.
                DateUtils.isBeforeTime(companionInfo?.expectedTime ?: 0L) -> {
                    llRequestJoin.gone()
                }
                // 邀约未加入
                companionInfo?.joinStatus == 0 -> {
                    ivAttending.gone()
                    llRequestJoin.visible()
                    llRequestJoin.background = drawable(context, com.ralrofen.common.R.drawable.shape_request_companion_btn)
                    tvAttend.setTextColor(color(context, com.ralrofen.common.R.color.text_theme))
                    tvAttend.text = string(com.ralrofen.common.R.string.btn_accept_first_uppercase)
                    llRequestJoin.isEnabled = true
                }
                // 邀约已加入
                companionInfo?.joinStatus == 1 -> {
                    llRequestJoin.visible()
                    ivAttending.visible()
                    llRequestJoin.background =
                        drawable(context, com.ralrofen.common.R.drawable.shape_requestion_companion_btn_disable)
                    tvAttend.setTextColor(color(context, com.ralrofen.common.R.color.color_888888))
                    tvAttend.text = string(com.ralrofen.common.R.string.label_attending)
                    llRequestJoin.isEnabled = false
                }
            }
        }


    }

}

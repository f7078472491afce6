/*
 * Renders a received chat-room message of unknown type as a fixed unsupported-message tip followed
 * by a site URL, plus the sender's avatar. convert sets the text first and then hands the TextView
 * to interceptHyperLink, which reads that text back to find links. interceptHyperLink swaps the
 * spans Linkify creates for CustomUrlSpan instances, which open the URL through the hosting
 * activity.
 */
package com.ralrofen.message.adapter.provider.chatroom.unknow

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.app.Activity
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.ChatRoomBaseItemProvider
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag

class ReportChatroomUnKnowReceiverItemProvider : ChatRoomBaseItemProvider() {
    /**
     * The view type is the unknown-message id plus the receive flag, so this provider serves only
     * incoming messages of that kind.
     */
    override val itemViewType: Int =
        MessageTypeIdEnum.MESSAGE_TYPE_UN_KNOW.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int = R.layout.item_report_chat_room_unknow_receive

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        val item = itemData.item
        val content = "${string(R.string.un_support_msg_receive_tip)} ${"https://www.app.example/".removeSuffix("/")}"
        val tvConversation = helper.getView<TextView>(R.id.tv_conversation)
        tvConversation.text = content
        interceptHyperLink(tvConversation)
        // The avatar is replaced by null, with default_avatar given as defaultRes, when the sender
        // is hidden or has blocked the viewer. Messages carrying webSocketData also do this when
        // iCanSeePhoto is 0, a check the other branch does not make.
        if (item.webSocketData != null) {
            helper.getView<ImageView>(R.id.imgAvatar).load(
                if (UserHelper.userIsHideForMe(item.sender.profile) ||
                    item.sender.profile.blockedMe == "1" || item.sender.profile.iCanSeePhoto == 0
                )
                    null else item.sender.profile.avatar, "option_circle", defaultRes = com.ralrofen.common.R.drawable.default_avatar
            )
        } else {
            helper.getView<ImageView>(R.id.imgAvatar).load(
                if (UserHelper.userIsHideForMe(item.sender.profile) || item.sender.profile.blockedMe == "1")
                    null else item.sender.profile.avatar, "option_circle", defaultRes = com.ralrofen.common.R.drawable.default_avatar
            )
        }

    }

    /**
     * Intercept all built-in Url span operations
     * */
    private fun interceptHyperLink(tv: TextView) {
        //Make the built-in hyperlink active
        tv.movementMethod = LinkMovementMethod.getInstance()
        //Cancel drop-down selection
        tv.setHighlightColor(Color.TRANSPARENT)
        // Setting a movement method makes TextView keep its text as a Spannable, so reading it
        // only after that line lets the check below pass for the plain String set in convert.
        val text: CharSequence = tv.text
        if (text is Spannable) {
            val ssp: Spannable = text as Spannable
            // Linkify.ALL also marks emails and phone numbers, and their spans carry mailto: or
            // tel: URLs rather than web ones.
            Linkify.addLinks(ssp, Linkify.ALL)
            val end = text.length
            val urlSpans: Array<URLSpan> =
                ssp.getSpans(0, end, URLSpan::class.java)
            // When Linkify finds nothing, the text is left exactly as it is.
            if (urlSpans.isEmpty()) {
                return
            }
            val spanBuilder = SpannableStringBuilder(text)
            // All spans are cleared from the copy, so only http and https links get a span back.
            // An email found by Linkify, whose URL starts with mailto:, ends up as plain text.
            spanBuilder.clearSpans()
            for (uLspan: URLSpan in urlSpans) {
                val url: String = uLspan.url
                if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
                    // Each CustomUrlSpan covers the same start and end as the Linkify span it
                    // replaces.
                    spanBuilder.setSpan(
                        CustomUrlSpan(url, context as BaseActivity),
                        ssp.getSpanStart(uLspan),
                        ssp.getSpanEnd(uLspan),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
            }
            tv.text = spanBuilder
        }
    }

    /**
     * A clickable link that opens its URL with an ACTION_VIEW intent started from the given
     * activity, and draws itself underlined in the chat-left color.
     */
    private class CustomUrlSpan(url: String, activity: Activity) : ClickableSpan() {
        private val url: String
        private val activity: Activity?
        override fun onClick(widget: View) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(url)
            activity!!.startActivity(intent)
        }

        init {
            this.url = url
            this.activity = activity
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = BaseApplication.gContext.color(R.color.color_chat_left)
            ds.isUnderlineText = true
        }
    }


}

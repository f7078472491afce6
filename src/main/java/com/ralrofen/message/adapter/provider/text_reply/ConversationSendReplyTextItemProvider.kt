/*
 * Binds a sent reply message into a recycled row: the message text, a delivery status label with
 * its color and failed icon, up to three reaction icons and a preview of the message being replied
 * to. Values come from webSocketData when it is present and from the entity's own fields
 * otherwise, and reactions and reply info are passed on as a Pair. The preview is an unsent
 * notice, a Glide-loaded image, a voice label or quoted text. An image load's target is saved
 * under the keyed tag R.id.iv_reply_image so the next bind of the same view can cancel it before
 * the preview is set.
 */
package com.ralrofen.message.adapter.provider.text_reply

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.msgenum.ReplyInfoTypeEnum

class ConversationSendReplyTextItemProvider : MessageBaseItemProvider() {

    /**
     * Uses the bare REPLY value, while the receive provider adds FOR_RECEIVE to it, so the two map
     * to distinct view types.
     */
    override val itemViewType: Int = MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value

    override val layoutId: Int = R.layout.item_conversation_reply_text_send

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val tvSendStatus: TextView = helper.getView(R.id.tvSendStatus)
        val imgSendFailed: ImageView = helper.getView(R.id.img_send_failed)
        // Runs of blank lines are collapsed into a single empty line
        val msgContent = if (item.webSocketData == null) {
            // Unlike the receive row, the text only goes through the blank-line collapse before it
            // is shown.
            helper.setText(
                R.id.tv_conversation,
                item.message.replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(), "\r\n\n")
            )
            // Stored messages only ever show read or delivered; the sending and not-delivered
            // states come only from webSocketData.
            if (item.messageStatus == MessageStatusEnum.READ.value) {
                tvSendStatus.text = string(R.string.label_read)
            } else {
                tvSendStatus.text = string(R.string.label_delivered)
            }
            imgSendFailed.visible(false)
            // The status color and failed icon are set in every branch because a reused holder may
            // still carry the not-delivered color and visible icon from another row.
            tvSendStatus.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
            item.reactionInfo to item.replyInfo
        } else {
            helper.setText(
                R.id.tv_conversation,
                item.webSocketData!!.content.replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(), "\r\n\n")
            )
            // Each known webSocketData status maps to its own label; only SEND_FAILED switches to
            // message_not_delivered_color and shows the failed icon.
            when (item.webSocketData!!.messageStatus) {
                MessageStatusEnum.SENDING.value -> {
                    tvSendStatus.text = string(R.string.label_sending)
                    imgSendFailed.visible(false)
                    tvSendStatus.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
                }

                MessageStatusEnum.SEND_SUCCESS.value -> {
                    tvSendStatus.text = string(R.string.label_delivered)
                    imgSendFailed.visible(false)
                    tvSendStatus.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
                }

                MessageStatusEnum.SEND_FAILED.value -> {
                    tvSendStatus.text = string(R.string.label_not_delivered)
                    tvSendStatus.setTextColor(
                        color(
                            context,
                            com.ralrofen.common.R.color.message_not_delivered_color
                        )
                    )
                    imgSendFailed.visible(true)
                }

                MessageStatusEnum.READ.value -> {
                    tvSendStatus.text = string(R.string.label_read)
                    imgSendFailed.visible(false)
                    tvSendStatus.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
                }

                else -> {
                    // An unrecognised status is shown as its toString() value, in the normal
                    // color.
                    tvSendStatus.text = item.webSocketData!!.messageStatus.toString()
                    imgSendFailed.visible(false)
                    tvSendStatus.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
                }
            }
            // As in the other branch, first is the reaction list and second the reply info.
            item.webSocketData!!.reactionInfo to item.webSocketData!!.replyInfo
        }
        val imgFirst = helper.getView<ImageView>(R.id.img_reaction_first)
        val imgTwo = helper.getView<ImageView>(R.id.img_reaction_two)
        val imgThree = helper.getView<ImageView>(R.id.img_reaction_three)
        val listData = msgContent.first
        if (listData.isEmpty()) {
            imgFirst.visible(false)
            imgTwo.visible(false)
            imgThree.visible(false)
        } else {
            // All three icons are hidden first because the holder is reused. More than three
            // reactions shows the first three.
            imgFirst.visible(false)
            imgTwo.visible(false)
            imgThree.visible(false)
            // Sizes 1 and 2 fill that many icons from the front; any larger size takes the else
            // branch and reads indices 0 to 2.
            when (listData.size) {
                1 -> {
                    imgFirst.visible(true)
                    imgFirst.setImageDrawable(getReactionDrawable(listData[0].type))
                }

                2 -> {
                    imgFirst.visible(true)
                    imgTwo.visible(true)
                    imgFirst.setImageDrawable(getReactionDrawable(listData[0].type))
                    imgTwo.setImageDrawable(getReactionDrawable(listData[1].type))
                }

                else -> {
                    imgFirst.visible(true)
                    imgTwo.visible(true)
                    imgThree.visible(true)
                    imgFirst.setImageDrawable(getReactionDrawable(listData[0].type))
                    imgTwo.setImageDrawable(getReactionDrawable(listData[1].type))
                    imgThree.setImageDrawable(getReactionDrawable(listData[2].type))
                }
            }
        }
        val tvReply: ExpandableTextView = helper.getView(R.id.tvReply)
        // Right after this lookup, any Glide target a previous bind saved under the keyed tag is
        // cleared. This happens before the recall check, so even a recalled reply cancels a
        // pending image load that would otherwise draw into this reused view.
        val ivReplyImage: ImageView = helper.getView(R.id.iv_reply_image)
        (ivReplyImage.getTag(R.id.iv_reply_image) as? CustomTarget<*>)?.let { Glide.with(ivReplyImage).clear(it) }
        val replyImage: Group = helper.getView(R.id.reply_image)
        val replyText: Group = helper.getView(R.id.reply_text)
        val tvReplyUserName: TextView = helper.getView(R.id.tv_reply_user_name)
        // Type ids are compared as strings. A recalled original shows only the unsent notice, and
        // the return ends convert, so the type switch is skipped.
        val (replyTypeId, replyContent) =
            if (msgContent.second.replyTypeId == MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value.toString()) {
                replyImage.gone()
                replyText.visible()
                tvReply.setOriginalText(context.getString(R.string.reply_msg_unsent))
                return
            } else {
                // For stored messages the content taken here is the replyImage URL; webSocketData
                // messages give the type as a number in replyType plus replyContent. Only the
                // IMAGE branch reads this local content; the voice and text branches read
                // replyInfo.replyContent themselves.
                if (item.webSocketData == null) {
                    msgContent.second.replyTypeId to
                            msgContent.second.replyImage.replyImageUrl
                } else {
                    msgContent.second.replyType.toString() to
                            msgContent.second.replyContent
                }
            }

        when (replyTypeId) {
            ReplyInfoTypeEnum.IMAGE.type.toString() -> {
                replyImage.visible()
                replyText.gone()
                // Image previews put the sender name in tvReplyUserName; voice and text previews
                // fold it into tvReply's text.
                tvReplyUserName.text = "${msgContent.second.to_username} :"
                val target = Glide.with(ivReplyImage)
                    .asBitmap()
                    .load(replyContent)
                    .apply(RequestOptions().transform(RoundedCorners(6.dp.toInt())))
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            // The view is sized to 70% of what pairWidthAndHeight returns,
                            // truncated by toInt, so a returned 300 by 150 becomes 210 by 105.
                            val (width, height) = pairWidthAndHeight(resource.width, resource.height)
                            ivReplyImage.layoutParams = ivReplyImage.layoutParams.apply {
                                this.width = (width * 0.7).toInt()
                                this.height = (height * 0.7).toInt()
                            }
                            ivReplyImage.setImageBitmap(resource)
                        }

                        // Called when the request is cleared, such as by the clearing step on a
                        // later bind, so the bitmap is replaced by the placeholder.
                        override fun onLoadCleared(placeholder: Drawable?) {
                            ivReplyImage.setImageDrawable(placeholder)
                        }
                    })
                // Saving the target under this key is what lets the next bind find and clear it.
                ivReplyImage.setTag(R.id.iv_reply_image, target)
            }

            ReplyInfoTypeEnum.VOICE.type.toString() -> {
                replyImage.gone()
                replyText.visible()
                // An empty voiceDuration falls back to the reply info's replyContent.
                val duration = if (msgContent.second.replyVoice.voiceDuration.isEmpty()) {
                    msgContent.second.replyContent
                } else {
                    msgContent.second.replyVoice.voiceDuration
                }
                // A duration of 12 gives the sender name, then : [audio] 12 and a closing
                // double-quote mark.
                tvReply.setOriginalText("${msgContent.second.to_username}: [audio] ${duration}\"")
            }

            else -> {
                // Any other type id, plain text included, shows the sender name and replyContent
                // with blank-line runs collapsed like the message body.
                replyImage.gone()
                replyText.visible()
                tvReply.setOriginalText(
                    "${msgContent.second.to_username}: ${
                        msgContent.second.replyContent.replace(
                            "(\\r?\\n(\\s*\\r?\\n)+)".toRegex(), "\r\n\n"
                        )
                    }"
                )
            }
        }
    }

}

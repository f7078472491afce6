/*
 * Binds a sent reply message in the report history list: the body text, a delivery status label
 * and failure icon, a preview of the replied-to message, and the selection state. As on the
 * receive side, data comes from the entity's stored fields or, when webSocketData is present, from
 * that live payload. The resulting ReplyInfo selects a recalled, image, voice or text preview.
 * Stored messages can show only read or delivered, while live ones map each send state to a label
 * and color. Image previews use a detached Glide CustomTarget kept in a view tag, and each bind
 * clears that target before starting a new load.
 */
package com.ralrofen.message.adapter.provider.text_reply

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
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

class ReportHistorySendReplyTextItemProvider : MessageBaseItemProvider() {

    /**
     * The bare reply value; the receive provider adds the receive value to it, which keeps the two
     * view types apart.
     */
    override val itemViewType: Int = MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value

    override val layoutId: Int = R.layout.item_report_reply_text_send

    /**
     * The holder may be reused from another message, so status, group visibility and the preview
     * target are set again on each bind.
     */
    override fun convert(
        helper: BaseViewHolder,
        item: ChatMessageViewEntity
    ) {

        super.convert(helper, item)

        val status = helper.getView<TextView>(R.id.tvSendStatus)
        val imgStatus = helper.getView<ImageView>(R.id.img_send_failed)
        // Runs of blank lines are collapsed into a single empty line
        val replyInfo = if (item.webSocketData == null) {
            val reactionInfo = item.reactionInfo

            val replyInfo = item.replyInfo
            // Unlike the receive side, the body gets only blank-line collapsing, with no
            // StringUtils cleaning.
            helper.setText(
                R.id.tv_conversation,
                item.message.replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(), "\r\n\n")
            )
            // Stored messages have two outcomes: READ shows the read label and any other status
            // shows delivered. In this branch the failure icon is hidden and the sub-theme color
            // is used.
            if (item.messageStatus == MessageStatusEnum.READ.value) {
                status.text = string(R.string.label_read)
            } else status.text = string(R.string.label_delivered)
            imgStatus.visible(false)
            status.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
            replyInfo
        } else {
            val reactionInfo = item.webSocketData!!.reactionInfo


            val replyInfo = item.webSocketData!!.replyInfo
            helper.setText(
                R.id.tv_conversation,
                item.webSocketData!!.content.replace(
                    "(\\r?\\n(\\s*\\r?\\n)+)".toRegex(),
                    "\r\n\n"
                )
            )

            // The live status chooses label, color and icon, and only SEND_FAILED uses the
            // not-delivered color and shows the failure icon.
            when (item.webSocketData!!.messageStatus) {
                MessageStatusEnum.SENDING.value -> {
                    status.text = string(R.string.label_sending)
                    imgStatus.visible(false)
                    status.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
                }
                MessageStatusEnum.SEND_SUCCESS.value -> {
                    status.text = string(R.string.label_delivered)
                    imgStatus.visible(false)
                    status.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
                }
                MessageStatusEnum.SEND_FAILED.value -> {
                    status.text = string(R.string.label_not_delivered)
                    status.setTextColor(context.color(com.ralrofen.common.R.color.message_not_delivered_color))
                    imgStatus.visible(true)
                }
                MessageStatusEnum.READ.value -> {
                    status.text = string(R.string.label_read)
                    imgStatus.visible(false)
                    status.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
                }
                else -> {
                    // A status code matching none of the cases is shown as its raw value.
                    status.text = item.webSocketData!!.messageStatus.toString()
                    imgStatus.visible(false)
                    status.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
                }
            }
            replyInfo
        }

        val tvReply = helper.getView<ExpandableTextView>(R.id.tvReply)
        val imgReply = helper.getView<ImageView>(R.id.iv_reply_image)
        val imageGroup = helper.getView<Group>(R.id.reply_image)
        val textGroup = helper.getView<Group>(R.id.reply_text)
        val userName = helper.getView<TextView>(R.id.tv_reply_user_name)
        (imgReply.getTag(R.id.iv_reply_image) as? CustomTarget<*>)?.let { Glide.with(imgReply).clear(it) }
        // A CustomTarget is not bound to the view, so Glide could still deliver an earlier load
        // here; the stored target is cleared first. The tag is then emptied so the non-image
        // branches leave nothing stale.
        imgReply.setTag(R.id.iv_reply_image, null)
        // A recalled original overrides the preview, whatever its type.
        if (replyInfo.replyTypeId == MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value.toString()) {
            imageGroup.gone()
            textGroup.visible()
            tvReply.originalText = context.getString(R.string.reply_msg_unsent)
        } else {
            // Stored data gives replyTypeId and the image URL, while live data gives the replyType
            // string and replyContent.
            val pair = when (item.webSocketData) {
                null -> replyInfo.replyTypeId to replyInfo.replyImage.replyImageUrl
                else -> replyInfo.replyType.toString() to replyInfo.replyContent
            }
            val replyTypeId = pair.first
            val replyContent = pair.second
            when (replyTypeId) {
                ReplyInfoTypeEnum.IMAGE.type.toString() -> {
                    imageGroup.visible()
                    textGroup.gone()
                    userName.text = "${replyInfo.to_username} :"
                    // A CustomTarget built with no size loads at original size, so the bitmap's
                    // own dimensions reach pairWidthAndHeight. The returned target is what the
                    // next bind clears.
                    val replyTarget = Glide.with(imgReply)
                        .asBitmap()
                        .load(replyContent)
                        .apply(RequestOptions().transform(RoundedCorners(6.dp.toInt())))
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap>?
                            ) {
                                // Scaled to 70% with the fraction dropped, so 201 by 101 becomes
                                // 140 by 70 pixels.
                                val (width, height) = pairWidthAndHeight(
                                    resource.width,
                                    resource.height
                                )
                                val layoutParams = imgReply.layoutParams
                                layoutParams.width = (width * 0.7).toInt()
                                layoutParams.height = (height * 0.7).toInt()
                                imgReply.layoutParams = layoutParams
                                imgReply.setImageBitmap(resource)
                            }

                            // Called when the target is cleared on a later bind, so the recycled
                            // view drops a bitmap it no longer owns.
                            override fun onLoadCleared(placeholder: Drawable?) {
                                imgReply.setImageDrawable(placeholder)
                            }
                        })
                    // Stored with the view's own id as the tag key so the next bind can find and
                    // clear it.
                    imgReply.setTag(R.id.iv_reply_image, replyTarget)
                }
                ReplyInfoTypeEnum.VOICE.type.toString() -> {
                    imageGroup.gone()
                    textGroup.visible()
                    val voiceDuration = replyInfo.replyVoice.voiceDuration
                    // An empty duration falls back to the reply info's replyContent.
                    val voiceDurationStr = voiceDuration.ifEmpty { replyInfo.replyContent }

                    // The duration is followed by a literal double-quote character; an empty
                    // duration uses replyContent as the comment above notes.
                    tvReply.originalText =
                        "${replyInfo.to_username}: [audio] $voiceDurationStr\""

                }
                else -> {
                    // Other types read replyContent directly rather than the pair value, with the
                    // same blank-line collapsing.
                    imageGroup.gone()
                    textGroup.visible()
                    tvReply.originalText =
                        "${replyInfo.to_username}: ${
                            replyInfo.replyContent.replace(
                                "(\\r?\\n(\\s*\\r?\\n)+)".toRegex(),
                                "\r\n\n"
                            )
                        }"
                }
            }
        }
        // Same selection mirroring as the receive row, including the receive_message container id.
        helper.getView<ImageView>(R.id.cb_check).isSelected = item.hasSelected
        helper.getView<ConstraintLayout>(R.id.receive_message).isSelected = item.hasSelected
    }
}

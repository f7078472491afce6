/*
 * Binds each reply entity to a row with avatar, name and expandable text, greying out and masking
 * entries that need hiding.
 */
package com.ralrofen.moment.tiktok_video.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.MomentReplyEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.moment.R

class TiktokCommentReplyAdapter :
    BaseQuickAdapter<MomentReplyEntity, BaseViewHolder>(R.layout.item_tiktok_moment_reply){
    override fun convert(holder: BaseViewHolder, item: MomentReplyEntity) = holder.run {
        val ivAvatar = getView<ImageView>(R.id.ivAvatar)
        val tvName = getView<TextView>(R.id.tvName)
        val expandableTextView = getView<ExpandableTextView>(
            R.id.tv_item_detail_comment_content
        )
        // Hidden entries show the hidden placeholder instead of a picture; otherwise the thumbnail
        // is used, falling back to the full avatar when the thumbnail string is empty.
        ivAvatar.load(
            if (item.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else item.avatarThumb.ifEmpty { item.avatar },
            "option_circle", false, com.ralrofen.common.R.drawable.svg_man_circle, com.ralrofen.common.R.drawable.svg_man_circle
        )
        tvName.text = StringUtils.deleteSugar(item.username).uppercase()
        // Hidden entries get the grey name colour, all others the theme text colour; both branches
        // set it, so a reused row never keeps the previous colour.
        if (item.needHidden()) {
            tvName.setTextColor(tvName.color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvName.setTextColor(tvName.color(com.ralrofen.libs.R.color.text_theme))
        }
        // Runs of blank lines are collapsed by replaceBlankLeaveOne.
        val content = item.commentContent.replaceBlankLeaveOne("\n")
        // If the comment content is empty, the pending content, processed the same way, is shown
        // instead.
        expandableTextView.setOriginalText(content.ifEmpty { item.contentPending.replaceBlankLeaveOne("\n") })

    }
}

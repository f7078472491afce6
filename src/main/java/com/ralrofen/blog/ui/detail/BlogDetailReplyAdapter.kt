/*
 * Binds one reply row inside a comment's nested list. The avatar, the name colour and the ibDelete
 * icon all follow needHidden() and isSelf(). The text is prefixed with the uppercased name of the
 * user being replied to. BlogDetailCommentsAdapter registers the child-click ids and handles the
 * taps, so this adapter only sets up the views.
 */
package com.ralrofen.blog.ui.detail

import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.blog.R
import com.ralrofen.common.data.entity.BlogReplyEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import java.util.Locale

class BlogDetailReplyAdapter  :
    BaseQuickAdapter<BlogReplyEntity, BaseViewHolder>(
        R.layout.item_blog_reply
    ) {
    override fun convert(holder: BaseViewHolder, item: BlogReplyEntity) {
        val ivAvatar= holder.getView<ImageView>(R.id.ivAvatar)
        val tvName=holder.getView<TextView>(R.id.tvName)
        val tvContent=holder.getView<ExpandableTextView>(R.id.tv_item_detail_comment_content)
        val ibDelete=holder.getView<ImageButton>(R.id.ibDelete)

        // Same avatar rule as for comments: a hidden drawable, or else the thumbnail with the full
        // avatar as fallback.
        ivAvatar.load(
            if (item.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else item.avatarThumb.ifEmpty { item.avatar }, "option_circle",
            placeholder = com.ralrofen.common.R.drawable.svg_man_circle, error = com.ralrofen.common.R.drawable.svg_man_circle
        )
        // Unlike comment names, reply names keep their case.
        tvName.text = StringUtils.deleteSugar(item.username)

        if (item.needHidden()){
            tvName.setTextColor(tvName.color(com.ralrofen.common.R.color.color_888888))
        }else{
            tvName.setTextColor(tvName.color(com.ralrofen.libs.R.color.text_theme))
        }

        // The icon must match the action the outer adapter picks for ibDelete: a delete icon for
        // own replies, a more icon otherwise.
        if (item.isSelf()){
            ibDelete.setImageResource(com.ralrofen.common.R.drawable.icon_delete_reply)
        }else{
            ibDelete.setImageResource(com.ralrofen.common.R.drawable.icon_more)
        }

        // For example, parentUsername "bob" with content "hi" becomes "@BOB: hi".
        tvContent.setOriginalText("@" + item.parentUsername.uppercase(Locale.ROOT)+": " +
                replaceBlankLeaveOne(item.content, "\n").ifEmpty { replaceBlankLeaveOne(item.contentPending, "\n") })
    }
}

/*
 * Binds top-level comments to rows held by TiktokCommentsAdapterHolder, each with a nested reply
 * list. Replying and the more action on a reply leave through the two constructor callbacks, and
 * replying first passes needVerify. Whether the reply list, the hide link and the view-more link
 * show depends on the reply count and the nullable isHideReplies flag.
 */
package com.ralrofen.moment.tiktok_video.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.MomentReplyEntity
import com.ralrofen.common.data.entity.TimeLineCommentEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.R

class TiktokCommentsAdapter(
    private var replyComment: (Int, TimeLineCommentEntity) -> Unit,
    private var replyMore: (MomentReplyEntity) -> Unit,
) : BaseQuickAdapter<TimeLineCommentEntity,TiktokCommentsAdapterHolder>(R.layout.item_tiltok_comment) {

    override fun convert(holder: TiktokCommentsAdapterHolder, item: TimeLineCommentEntity) =
        holder.run {
            //回复
            tvReply.visible(UserManager.getInstance().user!!.userId != item.userId)
            // Tapping either the reply link or the content runs needVerify, then passes the row's
            // adapter position and the comment.
            listOf(tvReply, tvContent).clicks { needVerify(context) {
                replyComment.invoke(bindingAdapterPosition, item)
            }
            }
            // Both set on every bind because the holder, and its nested adapter, are reused across
            // comments.
            setReplyList(item.replies)
            setReplyMoreCallback(replyMore)
            // Shown only when the flag is exactly false; a null or true flag hides the nested
            // list.
            recyclerReply.visible(item.replies.isNotEmpty() && item.isHideReplies== false)
            // The hide link also needs more than three replies, e.g. 4 replies with the flag false
            // shows it, 3 does not.
            tvHideReplies.visible(item.replies.isNotEmpty() && item.isHideReplies== false&&item.replies.size>3)
            //设置查看更多回复
            setExpandText(tvExpand, item)
             tvHideReplies.text =
                 if (item.replies.size==1)  string(com.ralrofen.common.R.string.label_hide_reply) else string(com.ralrofen.common.R.string.label_hide_replies)
            //头像
            ivAvatar.load(
                if (item.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else item.avatarThumb,
                "option_circle", false, com.ralrofen.common.R.drawable.svg_man_circle, com.ralrofen.common.R.drawable.svg_man_circle
            )

            tvName!!.textSize = 14f
            tvName.isAllCaps = true
            tvName.text =  StringUtils.deleteSugar(item.username).uppercase()
            if (item.needHidden()) {
                tvName.setTextColor(tvName.color(com.ralrofen.common.R.color.color_888888))
            } else {
                tvName.setTextColor(tvName.color(com.ralrofen.libs.R.color.text_theme))
            }
            //内容
            tvContent.textSize = 14f
            tvContent.setOriginalText(
                StringUtils.deleteSugar(item.commentContent).replaceBlankLeaveOne("\n")
            )
        }

    private fun setExpandText(expandText: TextView, item: TimeLineCommentEntity) {
        // Null passes this check as well as true, yet only true makes the link visible.
        if (item.replies.isNotEmpty() && item.isHideReplies != false){
            if (item.replies.size==1){
                expandText.visible(item.isHideReplies==true)
                expandText.text = string(com.ralrofen.common.R.string.label_view_more_1_reply,1)
            }else{
                expandText.visible(item.isHideReplies==true)
                // The count fills the label, e.g. 5 replies gives the five-replies text.
                expandText.text = string(com.ralrofen.common.R.string.label_view_more_xxx_replies,item.replies.size)
            }
        }else{
            // No replies, or the flag is false so the list is already open.
            expandText.gone()
        }
    }
}

/*
 * Binds each answer row: posting date, expandable answer text, like state and count, author name
 * and avatar, and a delete control. Identity is resolved in priority order. Counselor answers show
 * the counselor label and icon, and anonymous ones the anonymous name and head. All others show
 * the user's name with either a Glide-loaded circular avatar or a default head when the avatar
 * string is empty.
 */
package com.ralrofen.module_center.std

import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.StdAnswerEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.string
import com.ralrofen.module_center.R

class StdAnswerAdapter :
    BaseQuickAdapter<StdAnswerEntity, BaseViewHolder>(R.layout.item_std_answer_view) {
    override fun convert(holder: BaseViewHolder, item: StdAnswerEntity) {
        holder.setText(R.id.questionTime, item.postedDate)
        val ivLike: LikeAnimView = holder.getView(R.id.iv_like)
        val tvLikeCount: TextView = holder.getView(R.id.tv_like_count)
        val userName: TextView = holder.getView(R.id.userName)
        val userHead: ImageView = holder.getView(R.id.userHead)
        val questionContent: ExpandableTextView = holder.getView(R.id.questionContent)
        questionContent.setOriginalText(item.answer)
        ivLike.isSelected = item.liked == "1"
        // A count of "0", null or empty shows as blank text rather than a zero.
        tvLikeCount.text = if (item.voteCnt == "0" || item.voteCnt.isNullOrEmpty()) {
            ""
        } else {
            item.voteCnt
        }
        if (item.anonymously == "1") {
            userName.text = string(com.ralrofen.common.R.string.setting_privacy_anonymous)
        } else {
            userName.text = item.userName
        }
        // Clearing first cancels any avatar load still pending for the recycled view, so it cannot
        // later overwrite the image set below.
        Glide.with(context).clear(userHead)
        if (item.isCounselor == "1") {
            userHead.setImageResource(com.ralrofen.common.R.drawable.icon_std_counselor)
            // Overrides the name set above, so a counselor answer never shows the anonymous label
            // or the user name.
            userName.text = string(R.string.label_std_Counselor)
        } else {
            if (item.anonymously == "1") {
                userHead.setImageResource(com.ralrofen.common.R.drawable.icon_anonymous_head)
            } else {
                if (item.avatar.isEmpty()) {
                    userHead.setImageResource(com.ralrofen.common.R.drawable.svg_man_circle)
                } else {
                    Glide.with(context).asBitmap()
                        .apply(RequestOptions.bitmapTransform(CircleCrop())).load(item.avatar)
                        .into(userHead)
                }
            }
        }
        // The delete control appears only when the answer's author id equals the signed-in user's
        // id.
        holder.setVisible(
            R.id.deleteComment,
            item.authorId == UserManager.getInstance().getUser()?.userId
        )
    }
}

/*
 * Fills each comment row with the author's avatar, name and expandable comment text, greying the
 * name and swapping in a placeholder avatar when the comment's needHidden() is true. The more
 * button shows only on the current user's own comments, the opposite of the story list.
 */
package com.ralrofen.module_center.treatment

import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.TreatmentStoryComment
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.visible
import com.ralrofen.module_center.R
import com.ralrofen.common.R as CommonR
import java.util.Locale

class StdTreatmentStoryCommentAdapter :
    BaseQuickAdapter<TreatmentStoryComment, BaseViewHolder>(R.layout.item_std_treatment_story_comment) {

    override fun convert(holder: BaseViewHolder, item: TreatmentStoryComment) {

        val ivAvatar = holder.getView<ImageView>(R.id.ivAvatar)
        val tvUserName = holder.getView<TextView>(R.id.tvUserName)
        val tvCommentContent = holder.getView<ExpandableTextView>(R.id.tvCommentContent)
        val ibMore = holder.getView<ImageButton>(R.id.ibMore)

        // With no logged-in user, the comparison is against null, so the button is hidden unless
        // the comment has no user id.
        visible(ibMore,item.userId == UserManager.getInstance().user?.userId)
        ivAvatar.load(
            if (item.needHidden())CommonR.drawable.hidden_circle else item.avatar, "option_circle", false,
            CommonR.drawable.svg_man_circle, CommonR.drawable.svg_man_circle
        )
        // Locale.ROOT keeps lowercasing independent of the device language, for example in
        // Turkish, where "I" would otherwise lowercase to a dotless i.
        tvUserName.text = StringUtils.deleteSugar(item.username).lowercase(Locale.ROOT)
        if (item.needHidden()){
            tvUserName.setTextColor(color(tvUserName, CommonR.color.color_888888))
        }else{
            tvUserName.setTextColor(color(tvUserName, CommonR.color.text_theme))
        }
        // The content passes through deleteSugar and then replaceBlankLeaveOne with "\n" before
        // the expandable view receives it as its original text.
        tvCommentContent.setOriginalText(replaceBlankLeaveOne(StringUtils.deleteSugar(item.content), "\n"))
    }
}

/*
 * Binds each question row: an underlined STD type label, the posting date with its first letter
 * capitalised, a title and description hidden when blank, the like state, and the like and answer
 * counts. The description's expanded state is stored on the item itself, so a recycled row
 * restores whatever the user last chose for that question.
 */
package com.ralrofen.module_center.std

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.StdQuestionItemEntity
import com.ralrofen.common.extend.underline
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.firstLetterUppercase
import com.ralrofen.libs.extend.toIntExt
import com.ralrofen.libs.extend.visible
import com.ralrofen.module_center.R

class StdQuestionAdapter :
    BaseQuickAdapter<StdQuestionItemEntity, BaseViewHolder>(R.layout.item_std_question_view) {
    override fun convert(holder: BaseViewHolder, item: StdQuestionItemEntity) {
        // The match ignores case, so "other std" also becomes "Other STD(s)"; any other type is
        // shown as given.
        if (item.stdType.equals("Other STD", true)){
            holder.setText(R.id.stdType, "Other STD(s)")
        }else{
            holder.setText(R.id.stdType, item.stdType)
        }
        holder.setText(R.id.questionTime, item.postedDate.firstLetterUppercase())
        holder.setText(R.id.questionTitle, item.questionTitle)
        val questionContent: ExpandableTextView = holder.getView(R.id.questionContent)
        val userName: TextView = holder.getView(R.id.userName)
        // The collapse state is applied before the text, using the flag stored on the item.
        questionContent.setCollapsed(!item.expand)
        questionContent.setOriginalText(item.questionDesc)
        questionContent.visible(item.questionDesc.trim().isNotEmpty())
        holder.getView<View>(R.id.questionTitle)
            .visible(item.questionTitle.trim().isNotEmpty())
        questionContent.setOnClickListener {
            // The flag is written as the opposite of the current state before toggling, so it
            // matches the state after the toggle. For example, a collapsed view (expanded false)
            // stores true and then expands.
            item.expand = !questionContent.expanded
            questionContent.toggle() //切换展开、折叠内容.
        }
        holder.getView<TextView>(R.id.stdType).underline()
        val ivLike: LikeAnimView = holder.getView(R.id.iv_like)
        val tvLikeCount: TextView = holder.getView(R.id.tv_like_count)
        val tvCommentCount: TextView = holder.getView(R.id.tv_comment_count)
        if (item.votedStatus == "1") {
            ivLike.setSelected(true)
        } else {
            ivLike.setSelected(false)
        }
        tvLikeCount.text = item.questionVotedCnt.numberStr()
        tvCommentCount.text = item.answerCnt.numberStr()
    }

    /**
     * Only a count that converts to a value above zero is shown; for example, "12" stays "12" and
     * "0" becomes blank.
     */
    private fun String.numberStr(): String {
        return if (this.toIntExt() > 0) {
            this
        } else {
            ""
        }
    }
}

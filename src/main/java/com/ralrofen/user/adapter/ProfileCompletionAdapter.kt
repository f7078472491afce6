/*
 * Shows profile-completion items as rows with a title, content and a completion label. A row
 * counts as complete when its completion text equals the localized profile_complete string. Taps
 * report the row's binding position through a callback set with setOnItemPositionClick.
 */
package com.ralrofen.user.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R
import com.ralrofen.user.entity.ProfileCompletionEntity
import com.ralrofen.common.R as CommonR

class ProfileCompletionAdapter : BaseQuickAdapter<ProfileCompletionEntity, BaseViewHolder>(R.layout.item_profile_completion) {

    /**
     * It stays null until setOnItemPositionClick is called. Until then, taps are ignored through
     * the safe call.
     */
    private var onItemPositionClick: ((position: Int) -> Unit)? = null

    fun setOnItemPositionClick(onItemPositionClick: (position: Int) -> Unit) {
        this.onItemPositionClick = onItemPositionClick
    }

    override fun convert(holder: BaseViewHolder, item: ProfileCompletionEntity) {
        val tvTitle = holder.getView<TextView>(R.id.tv_title)
        val tvContent = holder.getView<TextView>(R.id.tv_content)
        val tvCompletion = holder.getView<TextView>(R.id.tv_completion)
        val ivArrow = holder.getView<ImageView>(R.id.iv_arrow_right)
        // This compares against the current localized string. A completion text in another wording
        // or language therefore counts as incomplete.
        val isComplete = CommonR.string.profile_complete.string() == item.completion
        val themeColor = tvTitle.color(CommonR.color.text_theme)
        tvTitle.buildSpannableString {
            addText(item.title, false) {
                // Unlike the row click below, this title callback is not gated by isComplete, so
                // it fires for complete rows too.
                config(themeColor, false, false) {
                    onItemPositionClick?.invoke(holder.bindingAdapterPosition)
                }
            }
        }
        tvContent.text = item.content
        tvCompletion.text = item.completion
        ivArrow.visible(!isComplete)
        // A complete row has no arrow, and its row click does nothing.
        holder.itemView.click {
            if (!isComplete) {
                onItemPositionClick?.invoke(holder.bindingAdapterPosition)
            }
        }
    }
}

/*
 * Puts the poll-option layout it shares with BlogVoteAdapter into result mode: the centred text is
 * hidden, and the side text, percentage and selection mark are shown. Each view is set on every
 * bind because the other adapter leaves the same views in the opposite state.
 */
package com.ralrofen.blog.ui.poll

import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.blog.R
import com.ralrofen.common.data.entity.BlogPollEntity
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible

/**
 * The results of a poll the user voted on: each option's share of [total] votes as a bar and a
 * percentage, the user's choice marked.
 */
class BlogPollAdapter(private val total: Int) :
    BaseQuickAdapter<BlogPollEntity, BaseViewHolder>(R.layout.item_moment_poll_option) {
    override fun convert(holder: BaseViewHolder, item: BlogPollEntity) {
        // Integer division rounds each share down, so the percentages can add up to less than 100:
        // with total 3 and cnt 1, 1 * 100 / 3 = 33. A total of zero shows 0% instead of dividing
        // by zero.
        val percent = if (total > 0) item.cnt * 100 / total else 0
        holder.getView<ProgressBar>(R.id.progress_poll).apply {
            // polled == 1 picks the selected bar style, the same test that shows ivSelected below.
            progressDrawable = context.getDrawable(
                if (item.polled == 1) R.drawable.bg_poll_progress_border_select else R.drawable.bg_poll_progress_border
            )
            progress = percent
        }
        holder.getView<TextView>(R.id.tvPollContentCenter).gone()
        holder.getView<TextView>(R.id.tvPollContent).apply {
            text = item.descr
            visible()
        }
        holder.getView<ImageView>(R.id.ivSelected).visible(item.polled == 1)
        holder.getView<TextView>(R.id.tvPercent).apply {
            text = "$percent%"
            visible()
        }
    }
}

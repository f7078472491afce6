/*
 * Puts the poll-option layout it shares with BlogPollAdapter into vote mode: the side text,
 * percentage and selection mark are hidden, and only the centred option text shows.
 */
package com.ralrofen.blog.ui.poll

import android.widget.ProgressBar
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.blog.R
import com.ralrofen.common.data.entity.BlogPollEntity
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible

/** A poll not voted on yet: each option as a tappable row, no counts. */
class BlogVoteAdapter : BaseQuickAdapter<BlogPollEntity, BaseViewHolder>(R.layout.item_moment_poll_option) {
    override fun convert(holder: BaseViewHolder, item: BlogPollEntity) {
        // The bar is reset to 0 so that a reused row keeps no value from an earlier bind.
        holder.getView<ProgressBar>(R.id.progress_poll).progress = 0
        holder.getView<TextView>(R.id.tvPollContent).gone()
        holder.getView<TextView>(R.id.tvPercent).gone()
        holder.getView<android.widget.ImageView>(R.id.ivSelected).gone()
        holder.getView<TextView>(R.id.tvPollContentCenter).apply {
            text = item.descr
            visible()
        }
    }
}

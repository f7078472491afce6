/*
 * Renders poll options either as plain choice buttons or as result bars, depending on whether the
 * user has voted or the poll has ended. setList recomputes an adapter-wide voted flag from the
 * options, and convert reads that flag for every row. A click on any row while the poll is open
 * and unvoted forwards that option to the callback and sets the flag, so later clicks on any row
 * do nothing.
 */
package com.ralrofen.moment.ui.moments

import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.MomentPollEntity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.R
import kotlin.math.roundToInt

class MomentPollItemAdapter constructor(
    private var isPollEnd: Boolean,
    private val isDetailStyle: Boolean,
    private val clickPollItem: (poll: MomentPollEntity) -> Unit
) : BaseQuickAdapter<MomentPollEntity, BaseViewHolder>(R.layout.item_moment_poll_option) {

    /**
     * True when any option in the current list has isVoted == 1; it is shared by all rows, not
     * kept per option.
     */
    private var isVoted: Boolean = false

    override fun setList(list: Collection<MomentPollEntity>?) {
        super.setList(list)
        // A null or empty list resets the flag, so a reused adapter does not carry over a previous
        // poll's vote.
        isVoted = if (list.isNullOrEmpty()) {
            false
        } else {
            list.any { it.isVoted == 1 }
        }
    }

    override fun convert(holder: BaseViewHolder, item: MomentPollEntity) {
        val tvContent: TextView = holder.getView(R.id.tvPollContent)
        val tvPollContentCenter: TextView = holder.getView(R.id.tvPollContentCenter)
        val tvPercent: TextView = holder.getView(R.id.tvPercent)
        val progressPoll: ProgressBar = holder.getView(R.id.progress_poll)
        val ivSelected: ImageView = holder.getView(R.id.ivSelected)
        holder.itemView.click {
            if (isPollEnd) return@click
            if (!isVoted) {
                clickPollItem.invoke(item)
                isVoted = true
            }
        }
        if (isVoted || isPollEnd) {
            tvContent.visible()
            tvPercent.visible()
            progressPoll.visible()
            ivSelected.visible()
            tvPollContentCenter.gone()
            // Writes "0%" into the entity itself for an empty or bare "0" rate, so those cases
            // display as "0%" and parse to zero below.
            if (item.voteRate.isEmpty() || item.voteRate == "0") {
                item.voteRate = "0%"
            }
            tvContent.text = item.descr
            tvPercent.text = item.voteRate
            if (item.isVoted == 1) {
                ivSelected.visible()
                if (isDetailStyle) {
                    progressPoll.progressDrawable =
                        context.drawable(com.ralrofen.common.R.drawable.bg_poll_progress_border_select)
                }
            } else {
                ivSelected.invisible()
                if (isDetailStyle) {
                    progressPoll.progressDrawable =
                        context.drawable(com.ralrofen.common.R.drawable.bg_poll_progress_border)
                }
            }
            // Strips "%" and rounds the rest, so "66.7%" becomes 67; text that does not parse as a
            // number gives progress 0.
            progressPoll.progress = (item.voteRate.replace("%", "").toFloatOrNull() ?: 0f).roundToInt()
        } else {
            tvContent.gone()
            tvPercent.gone()
            progressPoll.gone()
            ivSelected.gone()
            tvPollContentCenter.visible()
            tvPollContentCenter.text = item.descr
        }
    }
}

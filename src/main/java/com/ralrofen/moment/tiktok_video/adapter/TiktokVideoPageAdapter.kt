/*
 * Turns a list of timeline entries into full-page video rows built from a layout, and passes each
 * row's events (play, progress, comment, more, hashtag) on to the caller's lambdas. Comment and
 * more events also carry the adapter position. The adapter keeps the RecyclerView it is attached
 * to, so that changeCommentCount and changeLikeStatus can update a visible row in place from its
 * dataList entry without rebinding it.
 */
package com.ralrofen.moment.tiktok_video.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.moment.R

class TiktokVideoPageAdapter(
    val dataList: List<TimeLineEntity>,
    private val clickComment: (Int, TimeLineEntity) -> Unit,
    private val onVideoPlay: (videoUrl: String, coverUrl: String) -> Unit,
    private val clickMore: (Int, TimeLineEntity) -> Unit,
    private val clickHashTag: (hashTag: TypeEntity) -> Unit,
    private val playProgressChange: (data: TimeLineEntity, progress: Long, max: Long, buffer: Long) -> Unit
) : RecyclerView.Adapter<TiktokVideoAdapterHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TiktokVideoAdapterHolder {
        val view =
            UIHelper.inflate(parent.context, R.layout.item_tiktok_video, parent, false)
        return TiktokVideoAdapterHolder(view)
    }

    override fun getItemCount(): Int = dataList.size

    /**
     * All callbacks are set again on each bind because a recycled holder may still hold lambdas
     * from an earlier row, and the comment and more lambdas capture this bind's position.
     */
    override fun onBindViewHolder(holder: TiktokVideoAdapterHolder, position: Int) {
        holder.bindView(position, dataList[position])
        holder.setonVideoPlayCallback(onVideoPlay)
        holder.setClickCommentCallback {
            clickComment.invoke(position, it)
        }
        holder.setClickMoreCallback{
            clickMore.invoke(position, it)
        }
        holder.setClickHashTagCallback {
            clickHashTag.invoke(it)
        }
        holder.setPlayProgressChangeCallback(playProgressChange)
    }

    /**
     * This is set only in onAttachedToRecyclerView, so both change methods do nothing until the
     * adapter is attached.
     */
    private var currentRecyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        currentRecyclerView = recyclerView
    }

    fun changeCommentCount(position: Int){
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
        // off-screen rows are skipped here and show the new data when they are next bound.
        currentRecyclerView?.findViewHolderForAdapterPosition(position)?.let {
            (it as TiktokVideoAdapterHolder).changeCommentCount(dataList[position])
        }
    }

    fun changeLikeStatus(position: Int){
        currentRecyclerView?.findViewHolderForAdapterPosition(position)?.let {
            (it as TiktokVideoAdapterHolder).changeLikeStatus(dataList[position])
        }
    }
}

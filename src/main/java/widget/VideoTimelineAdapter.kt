/*
 * Fills a timeline with one thumbnail per whole second of a video, read through the given
 * MediaMetadataRetriever, which must already have its data source set. The item count comes from
 * the duration metadata. Each bind pulls the sync frame closest to its second, given to
 * getFrameAtTime in microseconds.
 */
package widget

import android.media.MediaMetadataRetriever
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

/** The video editor's timeline: one frame of the video for each whole second, [itemWidth] px wide. */
class VideoTimelineAdapter(
    private val retriever: MediaMetadataRetriever,
    private val videoPath: String?,
    private val itemWidth: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Duration is in milliseconds and truncated, so a 4,900 ms clip gives 4 items; missing or
     * non-numeric metadata gives 0.
     */
    private val seconds: Int =
        ((retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000).toInt()

    override fun getItemCount(): Int = if (videoPath.isNullOrEmpty()) 0 else seconds

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(ImageView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val frame = retriever.getFrameAtTime(position * 1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        (holder.itemView as ImageView).setImageBitmap(frame)
    }
}

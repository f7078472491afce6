/*
 * Binds the profile videos row from the videos list held by the provider, not from the adapter's
 * user. Each bind with videos installs a fresh child adapter that loads cover images. Taps pass
 * the tapped entry and its position to itemVideoClick. A null or empty list hides the horizontal
 * list.
 */
package com.ralrofen.profile.adapter

import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R

class UserProfileVideosProvider(
    var videos: List<ProfileVideoEntity>? = null,
    private var itemVideoClick: (ProfileVideoEntity, Int) -> Unit
) : BaseItemProvider<Any>() {
    override val itemViewType: Int get() {
        return "13".toInt()
    }

    override val layoutId: Int get() {
        return R.layout.item_profile_videos
    }

    override fun convert(helper: BaseViewHolder, item: Any) {
        val recycler = helper.getView<RecyclerView>(R.id.recycler)
        if(videos.isNullOrEmpty()){
            recycler.visible(false)
        }else{
            recycler.visible()
            // The layout manager is created only once and reused on later binds.
            if(recycler.layoutManager == null) { recycler.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) }
            val adapter = ItemUserProfileVideoChildAdapter()
            // The entry is read from this bind's adapter, so the callback gets the video at the
            // tapped position in the current list.
            adapter.setOnItemClickListener{ _, _, position -> itemVideoClick(adapter.getItem(position), position) }
            adapter.setList(videos)
            recycler.adapter = adapter
            // All existing decorations are removed first, so repeated binds do not add up spacing.
            while (recycler.itemDecorationCount > 0) {
                recycler.removeItemDecorationAt(0)
            }
            recycler.addLinearItemDecoration(horizontal = true, space = 8.dp2Px(), stickHead = true, stickEnd = true)
            // Logged on every bind with a non-empty list, so each rebind of the row logs the event
            // again.
            AnalysisHelper.logEvent("User_Profile_Video_View")
        }

    }

    /**
     * Shows only each video's cover image; click handling is attached by the outer provider.
     */
    inner class ItemUserProfileVideoChildAdapter : BaseQuickAdapter<ProfileVideoEntity, BaseViewHolder>(
        R.layout.item_profile_video_item
    ){
        override fun convert(holder: BaseViewHolder, item: ProfileVideoEntity) {
            holder.getView<ImageView>(R.id.iv).load(item.coverUrl, placeholder = 0)
        }
    }
}

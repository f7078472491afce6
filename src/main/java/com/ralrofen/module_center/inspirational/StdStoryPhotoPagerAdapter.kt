/*
 * Binds each attachment of a story to one page, loading the attachment's url into the page's image
 * view through the project's load extension; the adapter keeps the lifecycleOwner it was built
 * with as a public property.
 */
package com.ralrofen.module_center.inspirational

import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.extend.load
import com.ralrofen.module_center.R

/** A story's photos, one a page, on the screen [lifecycleOwner]. */
class StdStoryPhotoPagerAdapter(val lifecycleOwner: LifecycleOwner) :
    BaseQuickAdapter<AttachmentEntity, BaseViewHolder>(R.layout.item_std_story_photo) {

    override fun convert(holder: BaseViewHolder, item: AttachmentEntity) {
        holder.getView<ImageView>(R.id.ivStoryPhoto).load(item.url)
    }
}

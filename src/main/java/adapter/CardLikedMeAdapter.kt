/*
 * Binds each user entry to a card with a blurred avatar, and shows a like count only on the
 * placeholder entry, capped at "99+".
 */
package adapter

import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.spark.R

/**
 * likeMeCount is fixed at construction, so a changed count needs a new adapter before the
 * placeholder card shows it.
 */
class CardLikedMeAdapter(private val likeMeCount: Int) : BaseQuickAdapter<ListUserEntity, BaseViewHolder>(
    R.layout.item_spark_likes_me_card) {

    override fun convert(holder: BaseViewHolder, item: ListUserEntity) {
        holder.getView<TextView>(R.id.tv_count).apply {
            // "-2" marks the placeholder card that shows the like count
            if (item.userId == "-2") {
                visible()
                text = likeMeCount.let {
                    // For example, 150 shows "99+" and 99 shows "99".
                    if (it > 99) {
                        "99+"
                    } else {
                        likeMeCount.toString()
                    }
                }
            } else {
                // The count is hidden again for ordinary users because a recycled holder may still
                // be visible from an earlier placeholder binding.
                gone()
            }
        }
        holder.getView<ImageView>(R.id.sdv_item)
            .load(item.avatar, isBlur = true)
    }

}

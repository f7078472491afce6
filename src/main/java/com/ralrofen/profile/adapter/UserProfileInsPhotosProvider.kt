package com.ralrofen.profile.adapter

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R

/**
 * Provider for view type 12: the user's Instagram photos in a grid of three. Another member's
 * section shows only when they have photos; one's own shows the connect link (handled by the
 * adapter's tv_ins_connect click) until photos are there.
 */
class UserProfileInsPhotosProvider : BaseItemProvider<Any>() {
    override val itemViewType: Int = UserProfileBaseAdapter.TYPE_INS_PHOTOS.toInt()

    override val layoutId: Int = R.layout.item_profile_ins_photos

    override fun convert(helper: BaseViewHolder, item: Any) {
        val user = (getAdapter() as UserProfileBaseAdapter).user
        val isMine = user.userId == UserManager.getInstance().user?.userId
        helper.itemView.visible(isMine || user.insPhotos.isNotEmpty())
        helper.getView<View>(R.id.tv_ins_connect).visible(isMine && user.insPhotos.isEmpty())
        val recycler = helper.getView<RecyclerView>(R.id.recycler)
        recycler.layoutManager = GridLayoutManager(context, 3)
        recycler.adapter = object : BaseQuickAdapter<PhotoEntity, BaseViewHolder>(R.layout.item_user_profile_ins_photos_child_item, user.insPhotos) {
            override fun convert(holder: BaseViewHolder, item: PhotoEntity) {
                holder.getView<ImageView>(R.id.iv).load(item.url)
            }
        }
    }
}

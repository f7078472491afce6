/*
 * Binds each boosted user row: the avatar is loaded through the "option_circle" option and the
 * username is set as the name. The row layout is whatever resource the caller passes in.
 */
package com.ralrofen.message.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.message.R

/** The boosted users above the Messages list: picture and name. */
class ChatBoostResultAdapter(layoutResId: Int) : BaseQuickAdapter<ListUserEntity, BaseViewHolder>(layoutResId) {

    override fun convert(holder: BaseViewHolder, item: ListUserEntity) {
        holder.getView<ImageView>(R.id.ivBoostAvatar).load(item.avatar, "option_circle")
        holder.setText(R.id.tvBoostName, item.username)
    }
}

/*
 * Binds each request row from a ManagePhotoUserEntity and wires its buttons to the constructor's
 * callbacks. A null callback leaves its button doing nothing. The three flags are fixed for the
 * adapter's life, so one adapter serves one kind of list.
 */
package com.ralrofen.user.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ManagePhotoUserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R

/**
 * Users asking for my photos: name, info and avatar; [showNew] marks unseen rows, [showAnswer] shows accept / decline
 * (their callbacks get the row's position), [swipeMenu] shows report / block / delete.
 */
class ManagePhotoAccessAdapter(
    layoutResId: Int,
    private val showNew: Boolean,
    private val swipeMenu: Boolean,
    private val showAnswer: Boolean,
    private val onAccept: ((Int) -> Unit)?,
    private val onDecline: ((Int) -> Unit)?,
    private val onMore: ((Int) -> Unit)?,
    private val onReport: ((Int) -> Unit)?,
    private val onBlock: ((Int) -> Unit)?,
    private val onDelete: ((Int) -> Unit)?,
) : BaseQuickAdapter<ManagePhotoUserEntity, BaseViewHolder>(layoutResId) {
    override fun convert(holder: BaseViewHolder, item: ManagePhotoUserEntity) {
        holder.setText(R.id.tvName, StringUtils.deleteSugar(item.username))
        holder.setText(R.id.tvInfo, UserHelper.getAddress2Age2Gender(item.location.toDotAddress(), item.age, item.gender))
        holder.getView<ImageView>(R.id.ivAvatar).load(item.avatar)
        // The dot shows only when showNew is on and the row's isNew is 1.
        holder.setGone(R.id.vNew, !(showNew && item.isNew == 1))
        mapOf(R.id.btnAccept to onAccept, R.id.btnDecline to onDecline).forEach { (id, action) ->
            holder.getView<android.view.View>(id).apply {
                visible(showAnswer)
                // The position is looked up from the item at tap time rather than captured at
                // bind, so it stays right after rows above are inserted or removed.
                click { action?.invoke(getItemPosition(item)) }
            }
        }
        // The more button is always active, whatever the flags.
        holder.getView<ImageView>(R.id.ivMore).click { onMore?.invoke(getItemPosition(item)) }
        // Report, block and delete are shown or hidden together by swipeMenu.
        mapOf(R.id.tvMenuReport to onReport, R.id.tvMenuBlock to onBlock, R.id.tvMenuDelete to onDelete).forEach { (id, action) ->
            holder.getView<android.view.View>(id).apply {
                visible(swipeMenu)
                click { action?.invoke(getItemPosition(item)) }
            }
        }
    }
}

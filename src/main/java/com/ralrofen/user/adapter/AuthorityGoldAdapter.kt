/*
 * Binds authority rows the same way as AuthorityAdapter, filling title and content through
 * BaseViewHolder.setText over a transparent background. It does not read the current user.
 */
package com.ralrofen.user.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.AuthorityItemBean
import com.ralrofen.libs.extend.color

class AuthorityGoldAdapter(layoutResId: Int, data: MutableList<AuthorityItemBean>) :
    BaseQuickAdapter<AuthorityItemBean, BaseViewHolder>(layoutResId, data) {
    override fun convert(holder: BaseViewHolder, item: AuthorityItemBean) {
        holder.itemView.setBackgroundColor(context.color(R.color.transparent))
        holder.setText(
            com.ralrofen.user.R.id.tv_title,
            item.title
        )
        holder.setText(
            com.ralrofen.user.R.id.tv_content,
            item.content
        )
    }

}

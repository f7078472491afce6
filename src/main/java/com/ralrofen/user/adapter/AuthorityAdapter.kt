/*
 * Binds authority rows by setting each row's title and content text over a transparent item
 * background. The logged-in user is read on every bind.
 */
package com.ralrofen.user.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.AuthorityItemBean
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.color

class AuthorityAdapter(layoutResId: Int, data: MutableList<AuthorityItemBean>) :
    BaseQuickAdapter<AuthorityItemBean, BaseViewHolder>(layoutResId, data) {
    override fun convert(holder: BaseViewHolder, item: AuthorityItemBean) {
        val curUser = UserManager.instance.user
        val isGold = curUser?.isGold == true
        // Cleared to transparent on every bind so the row shows whatever sits behind the list.
        holder.itemView.setBackgroundColor(context.color(R.color.transparent))
        holder.getView<TextView>(com.ralrofen.user.R.id.tv_title).text =
            item.title
        holder.getView<TextView>(com.ralrofen.user.R.id.tv_content).text =
            item.content
    }

}

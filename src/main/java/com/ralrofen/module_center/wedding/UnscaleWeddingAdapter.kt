/*
 * Shows wedding company entries under one header inflated when the adapter is created, whose add
 * button calls onAdd. Each row sets subject, phone, url and content directly and joins the
 * non-empty parts of address and location with a comma.
 */
package com.ralrofen.module_center.wedding

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.UnscaleWeddingEntity
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.module_center.R

/** The wedding companies, under a header whose button opens the add form ([onAdd]). */
class UnscaleWeddingAdapter(onAdd: () -> Unit) : BaseQuickAdapter<UnscaleWeddingEntity, BaseViewHolder>(R.layout.item_unscale_wedding) {

    init {
        // The header is inflated with the application context rather than an activity's.
        val header = UIHelper.inflate(BaseApplication.gContext, R.layout.layout_unscale_wedding_header)
        header.findViewById<TextView>(R.id.tv_add_wedding).click { onAdd() }
        addHeaderView(header)
    }

    override fun convert(holder: BaseViewHolder, item: UnscaleWeddingEntity) {
        holder.setText(R.id.tv_wedding_subject, item.subject)
        // Example: address "12 Main St" with an empty location shows just "12 Main St", and both
        // empty give an empty line.
        holder.setText(R.id.tv_wedding_address, listOf(item.address, item.location).filter { it.isNotEmpty() }.joinToString(", "))
        holder.setText(R.id.tv_wedding_phone, item.phone)
        holder.setText(R.id.tv_wedding_url, item.url)
        holder.setText(R.id.tv_wedding_content, item.content)
    }
}

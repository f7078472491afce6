/*
 * Each page is one TextView built in code. Binding sets the entity's background resource and its
 * text, so a page's look comes entirely from its entity.
 */
package com.ralrofen.user.adapter

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.PrideMonthBannerEntity
import com.youth.banner.adapter.BannerAdapter

/** The Pride-month banner's pages: each its background with its text on it. */
class PrideMonthBannerAdapter(
    private val context: Context,
    beans: List<PrideMonthBannerEntity>,
) : BannerAdapter<PrideMonthBannerEntity, PrideMonthBannerAdapter.Holder>(beans) {

    class Holder(val content: TextView) : RecyclerView.ViewHolder(content)

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): Holder {
        /**
         * 24 dp of padding on every side, for example 72 px at density 3.
         */
        val pad = (24 * parent.resources.displayMetrics.density).toInt()
        return Holder(TextView(context).apply {
            // The page fills the banner, as the pager requires.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            gravity = Gravity.CENTER
            textSize = 16f
            setTextColor(Color.WHITE)
            setPadding(pad, pad, pad, pad)
        })
    }

    override fun onBindView(holder: Holder, data: PrideMonthBannerEntity, position: Int, size: Int) {
        // bg is used as a resource id, so it must name a drawable or color.
        holder.content.setBackgroundResource(data.bg)
        holder.content.text = data.content
    }
}

/*
 * Supplies the pages of a banner on the payment screen, one inflated layout per PaymentBannerBean.
 * Each page shows a title and a content line. When the content equals a set localized string, that
 * line is rebuilt as a tappable span that routes to "/user/AuthorityForNotGold". BannerViewHolder
 * looks up the two text views once, and onBindView fills them for each page.
 */
package com.ralrofen.payment.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.payment.R
import com.ralrofen.payment.modle.PaymentBannerBean
import com.youth.banner.adapter.BannerAdapter

class PaymentOpenAppBannerAdapter(
    private val context: Context,
    private val datas: List<PaymentBannerBean>
) : BannerAdapter<PaymentBannerBean, RecyclerView.ViewHolder>(datas) {
    override fun onCreateHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflate = UIHelper.inflate(context, R.layout.item_open_app_payment_banner,parent,false)
        return BannerViewHolder(inflate)
    }

    /**
     * getRealPosition maps the banner's adapter position back to an index in datas. onCreateHolder
     * ignores the type, so every upgradeType gets the same layout.
     */
    override fun getItemViewType(position: Int): Int {
        return datas[getRealPosition(position)].upgradeType
    }

    override fun onBindView(
        holder: RecyclerView.ViewHolder,
        data: PaymentBannerBean?,
        position: Int,
        size: Int
    ) {
        // A null item or a different holder type leaves the page unbound.
        if (holder is BannerViewHolder && data != null) {
            holder.tvTitle.text = data.title
            holder.tvContent.text = data.content
            // Only an exact match with the localized string triggers the rebuild; any other
            // content stays plain text.
            if (context.getString(com.ralrofen.common.R.string.label_banner_content_more) == data.content){
                val textThemeColor = color(context, com.ralrofen.common.R.color.text_theme)
                // The span builder replaces the plain content set above, with a clickable themed
                // part followed by a plain trailing part.
                holder.tvContent.buildSpannableString {
                    addText(string(com.ralrofen.common.R.string.label_banner_click_here), true) {
                        config(textThemeColor, true, false) {
                            go("/user/AuthorityForNotGold")
                        }
                    }
                    addText(string(com.ralrofen.common.R.string.label_banner_to_find), true)
                }
            }
        }
    }

    class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvTitle: TextView = view.findViewById(R.id.tvTitle)
        var tvContent: TextView = view.findViewById(R.id.tvContent)
    }

}

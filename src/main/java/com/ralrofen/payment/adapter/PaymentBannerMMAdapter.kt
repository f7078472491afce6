/*
 * Supplies pages for a banner, choosing between a plain title-and-content page and a page showing
 * avatars of users who liked the user. Each page's view type is the upgradeType of its data, and
 * onCreateHolder picks the layout from it. Only plain pages are filled in onBindView. The liked-me
 * page fills itself once, when its holder is created.
 */
package com.ralrofen.payment.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.CardDataManger
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.payment.R
import com.ralrofen.payment.modle.PaymentBannerBean
import com.youth.banner.adapter.BannerAdapter

class PaymentBannerMMAdapter(private val context: Context, private val datas: List<PaymentBannerBean>) :
    BannerAdapter<PaymentBannerBean?, RecyclerView.ViewHolder>(datas) {

    override fun onCreateHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // view type 1 is the "liked me" banner
        return if (viewType == 1) {
            val likeMeBannerView = UIHelper.inflate(
                context, R.layout.item_payment_banner_like_me_mm, parent, false
            )
            LikeMeBannerViewHolder(likeMeBannerView)
        } else {
            val bannerView = UIHelper.inflate(
                context, R.layout.item_payment_banner_mm, parent, false
            )
            BannerViewHolder(bannerView)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // getRealPosition maps the banner's adapter position back to an index into datas before
        // upgradeType is read; any value other than 1 gets the plain layout.
        return datas[getRealPosition(position)].upgradeType
    }

    public override fun onBindView(
        holder: RecyclerView.ViewHolder,
        data: PaymentBannerBean?,
        position: Int,
        size: Int
    ) {
        if (holder is BannerViewHolder) {
            // A null item leaves the holder's views as they were.
            val bannerData = data ?: return
            holder.tvTitle.text = bannerData.title
            holder.tvContent.text = bannerData.content
            holder.topSrc.setImageResource(bannerData.icon)
            // Content is restyled with ContentMoreSpanFunction in the theme text color only when
            // it equals the shared "more" label string; other content stays plain text.
            if (context.getString(com.ralrofen.common.R.string.label_banner_content_more) == bannerData.content) {
                holder.tvContent.buildSpannableString(
                    ContentMoreSpanFunction(
                        context.color(
                            com.ralrofen.common.R.color.text_theme
                        )
                    )
                )
            }
        }
    }


    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView
        var tvContent: TextView
        var topSrc: ImageView


        init {
            tvTitle = itemView.findViewById(R.id.tvTitle)
            tvContent = itemView.findViewById(R.id.tvContent)
            topSrc = itemView.findViewById(R.id.topSrc)
        }
    }

    inner class LikeMeBannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageOne: ImageView = itemView.findViewById(R.id.image_one)
        private val imageTwo: ImageView = itemView.findViewById(R.id.image_two)
        private val imageThree: ImageView = itemView.findViewById(R.id.image_three)

        /**
         * Avatars load only when at least three liked-me entries exist, taking the first three in
         * list order; with fewer, the images keep what the layout sets. Because this runs in init
         * and not on bind, a reused holder keeps the avatars it first loaded.
         */
        init {
            if (CardDataManger.getInstance().likedMeList.size>=3) {
                val likedMeList = CardDataManger.getInstance().likedMeList
                imageOne.load(likedMeList[0].avatar, "option_circle", true)
                imageTwo.load(likedMeList[1].avatar, "option_circle", true)
                imageThree.load(likedMeList[2].avatar, "option_circle", true)
            }
        }

    }


}

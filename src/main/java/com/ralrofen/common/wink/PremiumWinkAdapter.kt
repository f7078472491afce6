/*
 * Binds each premium wink icon entity to a list row. It loads the entity's url into the image with
 * Fresco and shows its display name with the first letter upper-cased.
 */
package com.ralrofen.common.wink

import android.net.Uri
import com.blankj.utilcode.util.StringUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.ralrofen.common.R
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.setUriToFresco
import com.ralrofen.common.helper.PremiumWinkIconEntity
import android.widget.TextView

class PremiumWinkAdapter : BaseQuickAdapter<PremiumWinkIconEntity, BaseViewHolder>(R.layout.item_premium_wink) {
    override fun convert(holder: BaseViewHolder, item: PremiumWinkIconEntity) {
        holder.getView<SimpleDraweeView>(R.id.img_premium_wink).setUriToFresco(Uri.parse(item.url))
        with(holder.getView<TextView>(R.id.tvPremiumWinkName)) {
            // A display name such as "rose" is shown as "Rose".
            text = StringUtils.upperFirstLetter(item.displayName)
            keepOriginTextSize(14f)
        }
    }
}

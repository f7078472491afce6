/*
 * Lists gold feature titles, one text row per string, and makes each whole row behave like the
 * paywall's upgrade button.
 */
package com.ralrofen.payment.adapter

import androidx.annotation.LayoutRes
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.click
import com.ralrofen.payment.R

class PaymentFeatureGoldItemAdapter(@LayoutRes layoutResId: Int,
    data: MutableList<String>
) : BaseQuickAdapter<String, BaseViewHolder>(layoutResId,data) {

    override fun convert(holder: BaseViewHolder, item: String) {
        holder.setText(R.id.tv_content,item)
        // Logs Upgrade_Btn_Click with the stored show count, without changing it, and calls
        // goUpgrade with the same openFrom value that the splash paywall's upgrade button uses.
        holder.itemView.click {
            val showCount = SharedPreferenceUtil.get("OPEN_APP_UPGRADE_SHOW_COUNT", 0)
            val arrayMap = HashMap<String, String>()
            arrayMap["OPEN_APP_UPGRADE_SHOW_COUNT"] = showCount.toString()
            AnalysisHelper.logEvent("Upgrade_Btn_Click", arrayMap)
            goUpgrade(
                openFrom = "Upgrade_Popup_View"
            )
        }
    }
}

/*
 * Binds one user entry to an item_premium_list row for item view type 1. The row shows the avatar
 * with crop info, the uppercased name with age and gender, location, photo count, an online dot,
 * badges and an optional disability line. Four flags drive the badge layout: gold, income
 * verified, multimillionaire verified and identity verified. When two or more are active, per-flag
 * tag views are used, otherwise single icons are used. Because rows are recycled, each branch sets
 * the visibility of every badge view explicitly.
 */
package com.ralrofen.discover.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.getMultiData
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.util.userNeedShowVerifyIncomeIcon
import com.ralrofen.common.util.userNeedShowVerifyMIcon
import com.ralrofen.discover.R
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible

class PremiumMemberAdapter : BaseItemProvider<ListUserEntity>() {
    override val itemViewType: Int = 1
    override val layoutId: Int = R.layout.item_premium_list

    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
        helper.getView<ImageView>(R.id.ivHeader).run {
            load(
                path = item.avatar, radius = dimen(R.dimen.fillet_radius_browse),
                cropInfo = item.cropInfo
            )
        }
        helper.setText(R.id.tvUserName, UserHelper.getAgeGenderName(item.username.uppercase(), item.age, item.gender))
        helper.getView<TextView>(R.id.tvAge).text = UserHelper.getExtendLocation(item)

        val photoCnt = item.photoCnt
        helper.setText(R.id.tvPhoto, "$photoCnt")
        // The photo group shows only for more than one photo. With 0 or 1, the count text is still
        // set but hidden.
        helper.getView<Group>(R.id.gpPhoto).visibility = if (photoCnt > 1) {
            View.VISIBLE
        } else {
            View.GONE
        }
        helper.getView<View>(R.id.vOnline).apply {
            // isOnline wins when both flags are true. When neither is true, the background is left
            // unchanged, but the rule below hides the dot anyway.
            when {
                item.isOnline -> {
                    background = drawable(context, com.ralrofen.common.R.drawable.shape_online)
                }
                item.isOnLineRecently -> {
                    background = drawable(context, com.ralrofen.common.R.drawable.shape_online_recent)
                }
            }
            // The dot also stays hidden when the profile is hidden, isBlockedMe is true, or
            // hideOnline() returns true.
            visible(visible = (item.isOnline || item.isOnLineRecently) && !item.isHideProfile && !item.isBlockedMe && !item.hideOnline())
        }

        showTags(helper, item)

        helper.getView<TextView>(R.id.tvLivingWith).let {
            // A boolean resource switches this line on or off. When it is on, the abbreviation
            // values for item.disability are combined by getMultiData, and the view hides when the
            // result is empty.
            if (it.boolean(com.ralrofen.common.R.bool.need_living_with)) {
                val data = TypeConfig.getInstance().typeDisabilityAbbr.getValueListByKey(item.disability).getMultiData()
                it.text = data
                it.visible(visible = data.isNotEmpty())
            } else {
                it.gone()
            }
        }
    }

    private fun showTags(helper: BaseViewHolder, item: ListUserEntity) {
        val gold = if (item.isGold) 1 else 0
        // Income counts only when the multimillionaire badge is not shown. A user verified for
        // both gets income 0 and mThousand 1, so at most one of the two is ever 1.
        val income = if (userNeedShowVerifyIncomeIcon(item.incomeVerified(), item.gender)) {
            if (userNeedShowVerifyMIcon(item.multiMillionaireVerified(), item.gender)) 0 else 1
        } else {
            0
        }
        val mThousand = if (userNeedShowVerifyMIcon(item.multiMillionaireVerified(), item.gender)) 1 else 0
        val verified = if (item.isVerified) 1 else 0
        // For example, gold plus verified gives 1+0+0+1 = 2, which selects tag mode. Gold alone
        // gives 1, which selects icon mode.
        val someOpen = (gold + income + mThousand + verified) > 1
        if (someOpen) {
            // In tag mode, the icons are hidden and each active flag shows its own tag, with the
            // multimillionaire badge in the bottom slot.
            helper.setGone(R.id.ivVerify, true)
            helper.setGone(R.id.ivGold, true)
            helper.getView<View>(R.id.ivVerifyIncome).visible(false)
            helper.getView<View>(R.id.verifyTag).visible(verified == 1)
            helper.getView<View>(R.id.incomeTag).visible(income == 1)
            helper.getView<View>(R.id.tvVerifyMultimillionaireTop).gone()
            helper.getView<View>(R.id.tvVerifyMultimillionaireBottom).visible(mThousand == 1)
            helper.getView<View>(R.id.goldTAg).visible(gold == 1)

        } else {
            // In icon mode, at most one flag is active. The multimillionaire badge uses the top
            // slot, and all tag views and the bottom slot are hidden.
            helper.setGone(R.id.ivVerify, !item.isVerified)
            helper.setGone(R.id.ivGold, !item.isGold)
            helper.getView<View>(R.id.ivVerifyIncome).visible(income == 1)
            helper.getView<View>(R.id.tvVerifyMultimillionaireTop).visible(mThousand == 1)
            helper.getView<View>(R.id.tvVerifyMultimillionaireBottom).gone()
            helper.getView<View>(R.id.verifyTag).visible(false)
            helper.getView<View>(R.id.incomeTag).visible(false)
            helper.getView<View>(R.id.goldTAg).visible(false)
        }

    }

}

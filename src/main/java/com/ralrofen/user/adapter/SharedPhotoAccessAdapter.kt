/*
 * Binds each ManagePhotoUserEntity row of a list: name, avatar, the location, age and gender line,
 * badges, photo count, match marker and online dot. convert fetches all views from the holder,
 * then branches on whether the user is hidden from the viewer or has blocked the viewer. In that
 * branch the badges, the photo group and the info line are hidden, and the avatar shows only its
 * placeholder. Row taps go to the adapter's own item-click dispatch, and taps on the more icon go
 * to the optional onMoreClick, both with the item's index looked up at tap time.
 */
package com.ralrofen.user.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.getMultiData
import com.ralrofen.common.data.entity.ManagePhotoUserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.util.userNeedShowVerifyIncomeIcon
import com.ralrofen.common.util.userNeedShowVerifyMIcon
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R
import com.ralrofen.common.R as CommonR

/**
 * When onMoreClick is null, tapping ivMore does nothing.
 */
class SharedPhotoAccessAdapter(
    layoutResId: Int,
    private val onMoreClick: ((Int) -> Unit)? = null,
) : BaseQuickAdapter<ManagePhotoUserEntity, BaseViewHolder>(layoutResId) {
    override fun convert(holder: BaseViewHolder, item: ManagePhotoUserEntity) {
        val ivAvatar = holder.getView<ImageView>(R.id.ivAvatar)
        val tvInfo = holder.getView<TextView>(R.id.tvInfo).apply {
            // This address text is replaced by the combined address, age and gender text in the
            // visible branch, and the view is hidden in the hidden or blocked branch.
            text = item.location.toDotAddress()
        }
        val tvLiving = holder.getView<TextView>(R.id.tv_living)
        val ivVerifyIncome = holder.getView<ImageView>(R.id.ivVerifyIncome)
        val ivMultimillionaire = holder.getView<ImageView>(R.id.ivMultimillionaire)

        val ivVerifyPhoto = holder.getView<ImageView>(R.id.ivVerifyPhoto)
        val tvName = holder.getView<TextView>(R.id.tvName)
        val ivGold = holder.getView<TextView>(R.id.ivGold)
        val clRoot = holder.getView<View>(R.id.clRoot)
        val photoGroup = holder.getView<View>(R.id.photoGroup)
        val tvPhoto = holder.getView<TextView>(R.id.tvPhoto)
        val ivMore = holder.getView<ImageView>(R.id.ivMore)
        val tvHiddenStatus = holder.getView<TextView>(R.id.tvHiddenStatus)
        val ivMatch: LinearLayout = holder.getView<LinearLayout>(R.id.ivMatch)
        val ivInovatorIcon: ImageView = holder.getView<ImageView>(R.id.ivInovatorIcon)
        val vOnline = holder.getView<View>(R.id.vOnline)

        // The living-with row depends on a boolean resource; its text comes from the disability
        // abbreviations TypeConfig lists for item.disability, and the row is hidden when that text
        // is empty.
        if (boolean(CommonR.bool.need_living_with)) {
            tvLiving.run {
                val livingWith = getMultiData(
                    TypeConfig.instance.typeDisabilityAbbr.getValueListByKey(item.disability)
                )
                text = livingWith
                visible(livingWith.isNotEmpty())
            }
        } else {
            tvLiving.gone()
        }
        tvHiddenStatus.visible(UserHelper.userIsHideForMe(item))
        // This block runs after the living-with block and overrides it, hiding tvLiving even when
        // the resource enabled it.
        if (UserHelper.userIsHideForMe(item) || item.isBlockedMe) {
            ivGold.visible(false)
            ivVerifyPhoto.visible(false)
            ivVerifyIncome.visible(false)
            ivMultimillionaire.visible(false)
            ivInovatorIcon.visible(false)
            photoGroup.visible(false)
            tvName.run {
                text = StringUtils.deleteSugar(item.username)
                setTextColor(color(CommonR.color.text_sub_theme))
            }
            tvInfo.gone()
            tvLiving.gone()
            // A null source leaves only the default avatar placeholder, drawn with a 6dp corner
            // radius.
            ivAvatar.load(null, "option_corner", placeholder = CommonR.drawable.default_avatar, radius = 6.dp2Px())
        } else {
            ivGold.visible(item.member > 0)
            ivVerifyPhoto.visible(item.verified == 1)
            ivInovatorIcon.visible(item.isApprovedIdea)
            // The income badge is suppressed whenever the multimillionaire badge shows, so at most
            // one of the two appears; a user who qualifies for both gets only ivMultimillionaire.
            ivVerifyIncome.visible(userNeedShowVerifyIncomeIcon(item.incomeVerified(), item.gender) && !userNeedShowVerifyMIcon(item.multiMillionaireVerified(), item.gender))
            ivMultimillionaire.visible(userNeedShowVerifyMIcon(item.multiMillionaireVerified(), item.gender))
            ivAvatar.load(
                item.avatar,
                "option_corner",
                false,
                CommonR.drawable.default_avatar,
                CommonR.drawable.default_avatar,
                6.dp2Px()
            )

            // A count of 0 or less hides the group; a count of 3 shows the text "3".
            if (item.photoCnt > 0) {
                photoGroup.visible()
                tvPhoto.text = item.photoCnt.toString()
            } else {
                photoGroup.gone()
            }
            tvName.run {
                text = StringUtils.deleteSugar(item.username)
            }
            tvInfo.text = UserHelper.getAddress2Age2Gender(item.location.toDotAddress(), item.age, item.gender)
            // Reset explicitly because a recycled holder may still carry the gone state from a
            // hidden or blocked user.
            tvInfo.visible()
        }

        val ivLike = holder.getView<ImageView>(R.id.profile_iv_like)
        val tvLike = holder.getView<TextView>(R.id.profile_tv_like)
        //点亮匹配
        ivMatch.visible(item.liked == 1 && item.likedMe == 1)
        // The like icon and text switch on matchedExpired even when ivMatch is hidden.
        if (item.matchedExpired()) {
            ivLike.setImageResource(CommonR.drawable.icon_match_expired_whie)
            tvLike.text = string(CommonR.string._match_you_expired)
        } else {
            ivLike.setImageResource(CommonR.drawable.icon_match_profile_whie)
            tvLike.text = string(CommonR.string._match_you)
        }
        // 在线状态
        vOnline.visible()
        if (UserHelper.userIsHideForMe(item)) {
            vOnline.gone()
        } else if (item.isOnline) {
            vOnline.background = drawable(context, CommonR.drawable.shape_online)
        } else if (item.isOnLineRecently) {
            vOnline.background = drawable(context, CommonR.drawable.shape_online_recent)
        } else {
            vOnline.gone()
        }
        clRoot.click {
            // getItemPosition(item) finds the item's index in the data when the tap happens,
            // rather than using a position captured at bind time.
            setOnItemClick(it, getItemPosition(item))
        }
        ivMore.click {
            onMoreClick?.invoke(getItemPosition(item))
        }
        // This runs after both branches, so the final name color always comes from isHideProfile
        // and replaces the sub-theme color set for hidden or blocked users.
        if (item.isHideProfile) {
            tvName.run {
                setTextColor(color(context, CommonR.color.color_888888))
            }
        } else {
            tvName.run {
                setTextColor(color(context, CommonR.color.text_theme))
            }
        }
    }
}

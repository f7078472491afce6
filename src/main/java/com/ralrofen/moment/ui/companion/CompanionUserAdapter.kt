/*
 * Binds one row of a companion's attendee list. Each row shows the name and host badge, and the
 * decline button when the adapter's status and expiry allow it. It then takes one of two branches,
 * chosen by whether the attendee's profile is hidden. The hidden branch masks the avatar, hides
 * every badge and centres the icon strip on the avatar. The visible branch loads the real avatar,
 * online dot, info line, membership and verification badges, and pins the icon strip to the
 * avatar's top. Both branches set every one of these views, so a recycled holder never keeps state
 * from an earlier row.
 */
package com.ralrofen.moment.ui.companion

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.flexbox.FlexboxLayout
import com.ralrofen.common.data.entity.CompanionAttendEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.util.userNeedShowVerifyIncomeIcon
import com.ralrofen.common.util.userNeedShowVerifyMIcon
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.R

/**
 * status and isExpired are fixed for the whole adapter; together with each row's joinType they
 * only decide whether the decline button shows.
 */
class CompanionUserAdapter(private var status : Int,private val isExpired : Boolean) :
    BaseQuickAdapter<CompanionAttendEntity, BaseViewHolder>(R.layout.item_companion_user) {

    override fun convert(holder: BaseViewHolder, bean: CompanionAttendEntity) {
        val flexIcon = holder.getView<FlexboxLayout>(R.id.flex_icons)
        val ivAvatar : ImageView = holder.getView(R.id.iv_avatar)
        val tvPremiumPlus : TextView = holder.getView(R.id.ivPremiumPlus)
        val tvGold : TextView = holder.getView(R.id.ivGold)
        val vOnline: View = holder.getView(R.id.vOnline)
        val tvInfo: TextView = holder.getView(R.id.tvInfo)
        val isHost: TextView = holder.getView(R.id.is_host)
        val btnDecline: TextView = holder.getView(R.id.btnDecline)
        val listUserEntity = bean.profile
        val isHidden = bean.isHideProfile()
        val tvName : TextView = holder.getView(R.id.tvName)
        val ivVerifyPhoto : ImageView = holder.getView(R.id.ivVerifyPhoto)
        val tvVerifyIncome : ImageView = holder.getView(R.id.tvVerifyIncome)

        tvName.text = StringUtils.deleteSugar(listUserEntity.username)

        // visible(Boolean) shows the host badge only when is_host is exactly 1; any other value
        // hides it.
        isHost.visible(bean.is_host == 1)

        // Decline is only offered on the pending list of a companion that has not expired
        btnDecline.visible(status == 0 && !isExpired && bean.joinType != 3)

        if (isHidden) {
            // A local drawable replaces the profile avatar URL, so a hidden attendee's picture is
            // never requested.
            ivAvatar.load(
                com.ralrofen.common.R.drawable.hidden_circle,
                "option_circle",
                holderRes = com.ralrofen.common.R.drawable.svg_man_circle,
                error = com.ralrofen.common.R.drawable.svg_man_circle
            )
            tvPremiumPlus.gone()
            tvGold.gone()
            vOnline.gone()
            tvInfo.gone()
            ivVerifyPhoto.gone()
            tvVerifyIncome.gone()
            tvName.setTextColor(tvName.color(com.ralrofen.common.R.color.text_sub_theme))

            // Constraining both top and bottom to the avatar with a zero margin centres the icon
            // strip vertically beside it.
            val layoutParams = flexIcon.layoutParams
            layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topToTop = R.id.iv_avatar
            layoutParams.bottomToBottom = R.id.iv_avatar
            layoutParams.topMargin = 0.dp2Px()
            flexIcon.layoutParams = layoutParams
        } else {
            val age: Int = listUserEntity.age
            val gender: Int = listUserEntity.gender
            val avatarUrl: String = listUserEntity.avatar
            ivAvatar.load(
                avatarUrl,
                "option_circle",
                holderRes = com.ralrofen.common.R.drawable.default_avatar,
                error = com.ralrofen.common.R.drawable.default_avatar
            )
            vOnline.visible()
            // isOnline is tested first, so a user flagged both online and recently online gets the
            // online shape. If neither flag is set, the dot made visible just above is hidden
            // again.
            when {
                listUserEntity.isOnline -> {
                    vOnline.background = context.drawable(com.ralrofen.common.R.drawable.shape_online)
                }
                listUserEntity.isOnLineRecently -> {
                    vOnline.background =
                        context.drawable(com.ralrofen.common.R.drawable.shape_online_recent)
                }
                else -> {
                    vOnline.gone()
                }
            }

            tvInfo.visible()
            // The location comes from the attendance record, while age and gender come from the
            // profile.
            tvInfo.text = UserHelper.getAddress2Age2Gender(bean.location.toDotAddress(), age, gender)

            tvName.setTextColor(tvName.color(com.ralrofen.common.R.color.text_theme))

            // member 2 shows Premium Plus, any other positive value shows Gold, and zero or a
            // negative value shows neither; for example, member 1 gives Gold.
            if (listUserEntity.member > 0) {
                if (listUserEntity.member == 2) {
                    tvPremiumPlus.visible(true)
                    tvGold.gone()
                } else {
                    tvGold.visible(true)
                    tvPremiumPlus.gone()
                }

            } else {
                tvGold.gone()
                tvPremiumPlus.gone()
            }

            ivVerifyPhoto.visible(listUserEntity.verified == 1)
            // Needs either the income or the millionaire helper to approve the attendee for their
            // gender. It also needs the logged-in user to be gold or the row's
            // displayCertifiedIncomeIcon to equal 1. With no logged-in user, getUser() yields
            // null, so only the row flag can satisfy the second part.
            val showVerifyIncome =
                (userNeedShowVerifyIncomeIcon(
                    listUserEntity.incomeVerified(),
                    listUserEntity.gender
                )
                        || userNeedShowVerifyMIcon(
                    listUserEntity.multiMillionaireVerified(),
                    listUserEntity.gender
                ))
                        && (UserManager.getInstance().getUser()
                    ?.isGold() == true || listUserEntity.displayCertifiedIncomeIcon == 1)
            tvVerifyIncome.visible(showVerifyIncome)

            val layoutParams = flexIcon.layoutParams
            layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topToTop = R.id.iv_avatar
            // -1 is ConstraintLayout's UNSET value; it clears the bottom constraint a hidden row
            // may have left on this recycled holder.
            layoutParams.bottomToBottom = -1
            layoutParams.topMargin = 5.dp2Px()
            flexIcon.layoutParams = layoutParams
        }
    }


}

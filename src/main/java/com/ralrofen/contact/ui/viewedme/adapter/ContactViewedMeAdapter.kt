/*
 * Binds one row of a multi-type list that shows a user who viewed the current user, and decides
 * how much of that profile is revealed. The decision uses the current user's gold status, their
 * coin permission, the special-offer state and the row's own hidden and blocked flags. The main
 * convert reads the account and offer state once and works out whether the row is blocked. It then
 * loads the avatar, applies either the full-profile lambda or the masking lambda, and finally sets
 * the icon row and top layer from the visibility those steps left behind. Later steps read
 * visibility set by earlier ones, so the order of steps matters; the payload overload only hides
 * the new-user tag.
 */
package com.ralrofen.contact.ui.viewedme.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.getMultiData
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.SpecialOfferManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.UserHelper
import com.ralrofen.contact.common.MultiTemplateAdapter
import com.ralrofen.contact.R
import com.ralrofen.libs.extend.Otherwise
import com.ralrofen.libs.extend.WithData
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible

/**
 * Item provider for users who viewed me.
 */
class ContactViewedMeAdapter(val moreBtnClick: (Int) -> Unit) : BaseItemProvider<ListUserEntity>() {


    /**
     * Layout inflated for every row this provider binds.
     */
    override val layoutId: Int
        get() = R.layout.item_contact_viewed_me

    /**
     * Row type under which the multi-template adapter routes user items to this provider.
     */
    override val itemViewType: Int
        get() = MultiTemplateAdapter.TYPE_USER

    /**
     * View holders are recycled, so each branch below sets visibility explicitly instead of
     * relying on the layout's defaults.
     */
    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
        val tvUserName = helper.getView<TextView>(R.id.tv_user_name)
        val tvUserAge = helper.getView<TextView>(R.id.tv_user_age)
        val ivAvatar = helper.getView<ImageView>(R.id.iv_avatar)
        val maskName = helper.getView<View>(R.id.mask_one)
        val maskRegion = helper.getView<View>(R.id.mask_two)
        val tvRegion = helper.getView<TextView>(R.id.tv_region)
        val tvStd = helper.getView<TextView>(R.id.tv_std)
        val ivPhotoVerify = helper.getView<ImageView>(R.id.iv_photo_verify)
        val tagPremium = helper.getView<TextView>(R.id.tag_premium)
        val tvNewTip = helper.getView<TextView>(R.id.tv_new_tip)
        val tvOnline = helper.getView<TextView>(R.id.tv_online)
        val tvIncomeVerify = helper.getView<TextView>(R.id.tv_income_verify)
        val tvVerifyMultimillionaire = helper.getView<TextView>(R.id.tvVerifyMultimillionaire)
        val iconLyt = helper.getView<View>(R.id.icon_lyt)
        val ivLock = helper.getView<ImageView>(R.id.ivLock)
        val photoLayout = helper.getView<View>(R.id.tv_photo_lyt)
        val tvPhotoNum = helper.getView<TextView>(R.id.tv_photo_num)

        val topLayer = helper.getView<View>(R.id.top_layer)
        val ivApproveIdea = helper.getView<ImageView>(R.id.ivApproveIdea)
        val ivMore = helper.getView<ImageView>(R.id.ivMore)
        val tvViewMeCount = helper.getView<TextView>(R.id.tvViewMeCount)

        val tvGold = helper.getView<TextView>(R.id.tvGold)

        val hideProfile = item.isHideProfile
        val blockedMe = item.isBlockedMe
        // With no signed-in user, both flags fall back to false, so the viewer is treated as
        // non-gold and unable to use coins.
        val isGold = UserManager.getInstance().user?.isGold ?: false
        val isCanUseCoins = UserManager.getInstance().user?.isCanUseCoins ?: false


        // Reads the current LiveData snapshot; a null value counts as no special offer.
        val specialLiveData = SpecialOfferManager.getInstance().specialOffLiveData.value
        val isSpecialOffer = specialLiveData?.specialOffer ?: false

        // The gold tag is set here only for gold viewers; for other viewers the masking lambda
        // hides it.
        if(isGold) {
            tvGold.visible(item.isGold && !hideProfile)
        }
        // A gold viewer is never blocked. A non-gold viewer with coin permission is blocked when
        // usedCoin is 0 and not when it is 1. A non-gold viewer with neither coin permission nor
        // an offer is always blocked.
        val isBlockUser = !isGold && ((!isCanUseCoins && !isSpecialOffer) || item.usedCoin == 0)
        // show new user tag;
        tvNewTip.visible(item.isNew && !isBlockUser)


        // The avatar is loaded only when a user is signed in; otherwise the image view keeps
        // whatever it last showed.
        if (UserManager.getInstance().user != null) {
            // hidden or blocking users get the default avatar
            val avatarExt = if (hideProfile || blockedMe) WithData(com.ralrofen.common.R.drawable.default_avatar) else Otherwise
            // Resolves to a drawable resource id for hidden or blocking users, or to the item's
            // avatar otherwise.
            val avatarUrl = when (avatarExt) {
                is Otherwise -> item.avatar
                is WithData -> avatarExt.data
            }
            // Blur follows isBlockUser alone, so a locked row is blurred even when it shows the
            // default avatar.
            ivAvatar.load(
                avatarUrl,
                "option_corner",
                isBlur = isBlockUser,
                radius = 10.dp2Px(),
                cropInfo = item.cropInfo
            )
        }

        // Resets the name, age, region and more-button views to visible and clears the masks
        // before filling in details; blockedMe is checked before hideProfile.
        val showUserProfile = {
            tvUserName.visible()
            tvUserAge.visible()
            maskName.gone()
            maskRegion.gone()
            tvRegion.visible()
            ivMore.visible()
            ivLock.gone()
            tvStd.gone()
            tvViewMeCount.visible()

            if(blockedMe) {
                tvUserName.text = item.username
                tvRegion.text = com.ralrofen.common.R.string.hidden_profile.string()
                tvUserAge.gone()
                ivPhotoVerify.gone()
                ivApproveIdea.gone()
                tagPremium.gone()
                tvIncomeVerify.gone()
                tvVerifyMultimillionaire.gone()
                photoLayout.gone()
                tvOnline.gone()
                tvViewMeCount.gone()
            } else if (hideProfile) {
                tvUserName.text = item.username
                tvRegion.text = com.ralrofen.common.R.string.hidden_profile.string()
                tvUserAge.gone()
                ivPhotoVerify.gone()
                ivApproveIdea.gone()
                tagPremium.gone()
                tvIncomeVerify.gone()
                tvVerifyMultimillionaire.gone()
                photoLayout.gone()
                tvOnline.gone()
                tvViewMeCount.gone()
            } else {
                tvUserName.text = item.username
                tvUserAge.text = item.age.toString()
                tvUserAge.visible()
                tvRegion.text = UserHelper.getGenderLocation(
                    item.gender, item.location.toDotAddress()
                )

                // The disability abbreviation is shown only when this resource flag is set and the
                // lookup returns text; otherwise tvStd stays gone from the reset above.
                if(com.ralrofen.common.R.bool.need_living_with.boolean()) {
                    val abbrText = getMultiData(TypeConfig.getInstance().typeDisabilityAbbr
                        .getValueListByKey(item.disability))
                    tvStd.text = abbrText
                    tvStd.visible(abbrText.isNotEmpty())
                }

                // The photo counter appears only when the user has at least one photo.
                photoLayout.visible(item.photoCnt >= 1)
                tvPhotoNum.text = item.photoCnt.toString()
                tvOnline.visible()
                // The online badge stays only when the user is online or recently online and the
                // row is not blocked. Example: offline, recently online, not blocked gives false
                // && true, so it stays visible.
                if ((!item.isOnline || isBlockUser) && (!item.isOnLineRecently || isBlockUser)) {
                    tvOnline.gone()
                }
                ivPhotoVerify.visible(item.isVerified && isBlockUser.not())
                ivApproveIdea.visible(item.isApprovedIdea && isBlockUser.not())

                // The label is pluralised: a count of 1 gives "viewed 1 time" and 3 gives "viewed
                // 3 times". A count of 0 or less hides it.
                if (item.visitedMeCnt > 0) {
                    if (item.visitedMeCnt > 1) {
                        tvViewMeCount.text = "viewed ${item.visitedMeCnt} times"
                    } else {
                        tvViewMeCount.text = "viewed ${item.visitedMeCnt} time"
                    }
                    tvViewMeCount.visible()
                } else {
                    tvViewMeCount.gone()
                }
            }
        }

        // Masks the row. invisible keeps the name's layout space while the mask views cover it,
        // and the photo count still shows.
        val hideProfileAction = {
            tvUserName.text = null
            tvUserName.invisible()
            tvUserAge.gone()
            maskName.visible()
            tvRegion.gone()
            tvStd.gone()
            maskRegion.visible()
            tagPremium.gone()
            tvGold.gone()
            ivPhotoVerify.gone()
            ivApproveIdea.gone()
            tvIncomeVerify.gone()

            ivMore.gone()
            tvVerifyMultimillionaire.gone()
            tvOnline.gone()
            tvViewMeCount.gone()

            photoLayout.visible(item.photoCnt >= 1)
            tvPhotoNum.text = item.photoCnt.toString()
        }

        // The top layer needs at least two photos and then mirrors the new-user tag, so this must
        // run after tvNewTip is set.
        if (item.photoCnt < 2) {
            topLayer.gone()
        } else {
            topLayer.visible(tvNewTip.visibility == View.VISIBLE)
        }
        // Gold viewers always see the full profile. Non-gold viewers see it only for rows where
        // usedCoin is 1 and they can use coins or have an offer.
        if(!isGold) {
            if(isCanUseCoins || isSpecialOffer) {

                if(item.usedCoin == 1) {
                    showUserProfile()
                } else {
                    hideProfileAction()
                    if(isSpecialOffer) {
                        // Under a special offer, the lock shows only when the offer can be bought
                        // or has coins left. Example: canBuy false and 0 coins means no lock.
                        if(specialLiveData?.canBuy == true || (specialLiveData?.coins ?: 0) > 0) {
                            ivLock.visible()
                        } else {
                            ivLock.gone()
                        }
                    } else {
                        ivLock.visible()
                    }
                }
            } else {
                // With neither coin permission nor an offer, the row is masked and no lock is
                // shown.
                hideProfileAction()
                ivLock.gone()
            }
        } else {
            showUserProfile()
        }

        // Runs after the profile branches because they set these three tags; the icon row
        // collapses when none of them is visible.
        if(tagPremium.visibility == View.VISIBLE || tvVerifyMultimillionaire.visibility == View.VISIBLE
            || tvIncomeVerify.visibility == View.VISIBLE) {
            iconLyt.visible()
        } else {
            iconLyt.gone()
        }


        // The listener is reset on each bind so it captures the current item. The position is
        // looked up at click time and falls back to 0 when no adapter is attached.
        ivMore.click {
            moreBtnClick.invoke(getAdapter()?.getItemPosition(item) ?: 0)
        }
    }

    /**
     * Partial update: only the first payload is checked, and an Int 0 hides the new-user tag
     * without rebinding the rest of the row.
     */
    override fun convert(helper: BaseViewHolder, item: ListUserEntity, payloads: List<Any>) {
        super.convert(helper, item, payloads)
        val tvNewTip = helper.getView<TextView>(R.id.tv_new_tip)

        if (payloads.isNotEmpty() && payloads[0] == 0) {
            tvNewTip.gone()
        }
    }
}

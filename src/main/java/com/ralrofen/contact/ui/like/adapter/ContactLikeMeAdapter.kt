/*
 * Binds one ListUserEntity to a card in a "likes me" list, as an item provider that a multi-type
 * adapter picks by itemViewType. The full bind reads the signed-in user's gold and coin flags and
 * the current special offer, then either shows the profile details or masks them, and may show a
 * lock icon. The partial bind, reached through payloads, can only hide the "new" tip. Like,
 * message and the unMatchTv button call back through the lambdas given to the constructor. A
 * subclass can override noGoldHideInfo to stop masking for viewers without gold.
 */
package com.ralrofen.contact.ui.like.adapter

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.contact.R
import com.ralrofen.contact.common.MultiTemplateAdapter
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.getMultiData
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.SpecialOfferManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.widget.ThemeImageView

open class ContactLikeMeAdapter : BaseItemProvider<ListUserEntity> {

    /**
     * Called with the bound item when the like button is tapped.
     */
    val likeUser: (entity: ListUserEntity) -> Unit
    val toChat: (entity: ListUserEntity) -> Unit
    /**
     * Optional; it receives the item's adapter position, looked up at click time, and is skipped
     * when null.
     */
    private val moreBtnClick: ((position: Int) -> Unit)?
    private val viewType: Int
    private val layout: Int
    /**
     * The multi-type adapter sends items of this type to this provider; the default is
     * MultiTemplateAdapter.TYPE_USER with the item_contacts_likes_me layout.
     */
    override val itemViewType: Int get() = viewType
    override val layoutId: Int get() = layout

    constructor(
        likeUser: (entity: ListUserEntity) -> Unit,
        toChat: (entity: ListUserEntity) -> Unit,
        moreBtnClick: ((position: Int) -> Unit)? = null,
        itemViewType: Int = MultiTemplateAdapter.TYPE_USER,
        layoutId: Int = R.layout.item_contacts_likes_me
    ) {
        this.likeUser = likeUser
        this.toChat = toChat
        this.moreBtnClick = moreBtnClick
        this.viewType = itemViewType
        this.layout = layoutId
    }

    /**
     * Partial rebind: the base handling runs first, and the new tip is hidden only when the first
     * payload equals the Int 0; any other payload leaves the card as the full bind drew it.
     */
    override fun convert(helper: BaseViewHolder, item: ListUserEntity, payloads: List<Any>) {
        super.convert(helper, item, payloads)
        val tvNewTip: TextView = helper.getView(R.id.tv_new_tip)
        if (payloads.isNotEmpty() && payloads[0] == 0) {
            tvNewTip.gone()
        }
    }

    /**
     * Full bind. Every view is looked up on each call, and show/hide decisions later in this
     * method rely on visibilities set earlier in it.
     */
    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
        val tvUserName: TextView = helper.getView(R.id.tv_user_name)
        val tvUserAge: TextView = helper.getView(R.id.tv_user_age)
        val avatar: ImageView = helper.getView(R.id.iv_avatar)
        val maskOne: View = helper.getView(R.id.mask_one)
        val maskTwo: View = helper.getView(R.id.mask_two)
        val tvRegion: TextView = helper.getView(R.id.tv_region)
        val tvStd: TextView = helper.getView(R.id.tv_std)
        val ibMessage: ImageButton = helper.getView(R.id.ib_message)
        val ibLike: ImageButton = helper.getView(R.id.ib_like)
        val ivPhotoVerify: ImageView = helper.getView(R.id.iv_photo_verify)
        val tagPremium: TextView = helper.getView(R.id.tag_premium)
        val tvNewTip: TextView = helper.getView(R.id.tv_new_tip)
        val ivMatch: LinearLayout = helper.getView(R.id.iv_match)
        val profileIvLike: ImageView = helper.getView(R.id.profile_iv_like)
        val profileTvLike: TextView = helper.getView(R.id.profile_tv_like)
        val tvOnline: TextView = helper.getView(R.id.tv_online)
        val tvIncomeVerify: TextView = helper.getView(R.id.tv_income_verify)
        val tvVerifyMultimillionaire: TextView = helper.getView(R.id.tvVerifyMultimillionaire)
        val iconLyt: View = helper.getView(R.id.icon_lyt)
        val constraint: ConstraintLayout = helper.getView(R.id.constraint)
        val ivLock: ImageView = helper.getView(R.id.ivLock)
        val photoLayout: View = helper.getView(R.id.tv_photo_lyt)
        val tvPhotoNum: TextView = helper.getView(R.id.tv_photo_num)
        val topLayer: View = helper.getView(R.id.top_layer)
        val ivApproveIdea: ThemeImageView = helper.getView(R.id.ivApproveIdea)
        val unMatchTv: ImageView = helper.getView(R.id.unMatchTv)
        val tvGold: TextView = helper.getView(R.id.tvGold)

        val profileHidden = item.isHideProfile
        val blockedMe = item.isBlockedMe

        // These values are read from the managers at bind time, and a missing user or offer counts
        // as false. Worked case for hideInfo: a viewer without gold, with canUseCoins true and
        // usedCoin 0, gets (false || true), so hideInfo is true; the same viewer with usedCoin 1
        // gets false.
        val gold = UserManager.getInstance().user?.isGold ?: false
        val canUseCoins = UserManager.getInstance().user?.isCanUseCoins ?: false
        val specialOfferEntity = SpecialOfferManager.getInstance().specialOffLiveData.value
        val specialOffer = specialOfferEntity?.specialOffer ?: false
        // Non-gold viewers see a blurred card unless the profile was unlocked with coins
        val hideInfo = !gold && noGoldHideInfo() && (!canUseCoins && !specialOffer || item.usedCoin == 0)
        // The gold badge is set here only for gold viewers; hideUserProfile is the only other
        // place that changes it.
        if (gold) {
            tvGold.visible(item.isGold && !profileHidden)
        }
        tvNewTip.visible(item.isNew && !hideInfo)
        // The avatar is loaded only while a user is signed in. Hidden or blocking profiles get the
        // default drawable instead of their photo, and both branches blur when hideInfo is true.
        if (UserManager.getInstance().user != null) {
            when {
                profileHidden || blockedMe -> {
                    avatar.load(
                        com.ralrofen.common.R.drawable.default_avatar,
                        "option_corner",
                        isBlur = hideInfo,
                        radius = 10.dp2Px(),
                        cropInfo = item.cropInfo
                    )
                }

                else -> {
                    avatar.load(
                        item.avatar,
                        "option_corner",
                        isBlur = hideInfo,
                        radius = 10.dp2Px(),
                        cropInfo = item.cropInfo
                    )
                }
            }
        }

        // Starts from a shown layout, then narrows by case. blockedMe is checked before
        // profileHidden, and both cases strip the card down to the name and the hidden-profile
        // label.
        fun showUserProfile() {
            tvUserName.visible()
            tvUserAge.visible()
            maskOne.gone()
            maskTwo.gone()
            ibLike.visible()
            ibMessage.visible()
            tvRegion.visible()
            unMatchTv.visible()
            ivLock.gone()
            tvStd.gone()
            when {
                blockedMe -> {
                    tvUserName.text = item.username
                    tvRegion.text = string(com.ralrofen.common.R.string.hidden_profile)
                    tvUserAge.gone()
                    ivPhotoVerify.gone()
                    ivApproveIdea.gone()
                    ivMatch.gone()
                    tagPremium.gone()
                    tvIncomeVerify.gone()
                    tvVerifyMultimillionaire.gone()
                    ibLike.gone()
                    ibMessage.gone()
                    photoLayout.gone()
                    tvOnline.gone()
                }

                profileHidden -> {
                    tvUserName.text = item.username
                    tvRegion.text = string(com.ralrofen.common.R.string.hidden_profile)
                    tvUserAge.gone()
                    ivPhotoVerify.gone()
                    ivApproveIdea.gone()
                    ivMatch.gone()
                    tagPremium.gone()
                    tvIncomeVerify.gone()
                    tvVerifyMultimillionaire.gone()
                    ibLike.gone()
                    ibMessage.gone()
                    photoLayout.gone()
                    tvOnline.gone()
                }

                else -> {
                    // The match badge needs a mutual like, meaning both isLiked and likedMe equal
                    // 1.
                    ivMatch.visible(item.isLiked == 1 && item.likedMe == 1)
                    if (item.matchedExpired()) {
                        profileTvLike.text = string(com.ralrofen.common.R.string._match_you_expired)
                    } else {
                        profileTvLike.text = string(com.ralrofen.common.R.string._match_you)
                    }
                    tvUserAge.visible()
                    tvUserName.text = item.username
                    // Age is appended after the name, for example ", 30". The gender string is
                    // added after it only when the show_discover_gender flag is set.
                    tvUserAge.text =
                        if (boolean(com.ralrofen.common.R.bool.show_discover_gender)) ", " + item.age + UserHelper.getGenderStr(
                            item.gender
                        ) else ", " + item.age
                    tvRegion.text = item.location.toDotAddress()
                    // Disability abbreviations are shown only when need_living_with is set, and
                    // the label stays hidden when the joined text is empty.
                    if (boolean(com.ralrofen.common.R.bool.need_living_with)) {
                        val data =
                            getMultiData(TypeConfig.getInstance().typeDisabilityAbbr.getValueListByKey(
                                item.disability
                            ))
                        tvStd.text = data
                        tvStd.visible(data.isNotEmpty())
                    }
                    // The photo counter appears from one photo upward.
                    photoLayout.visible(item.photoCnt >= 1)
                    tvPhotoNum.text = item.photoCnt.toString()

                    tvOnline.visible()
                    // The online label stays only when the user is online or recently online and
                    // hideInfo is false. For example, isOnline true with hideInfo true makes both
                    // clauses true, so the label is hidden.
                    if ((!item.isOnline || hideInfo) && (!item.isOnLineRecently || hideInfo)) {
                        tvOnline.gone()
                    }
                    ivPhotoVerify.visible(item.isVerified && !hideInfo)
                    ivApproveIdea.visible(item.isApprovedIdea && !hideInfo)
                }
            }
        }

        // Masks the card by clearing the name, showing both mask views and removing every action
        // and badge. The photo count is still shown.
        fun hideUserProfile() {
            tvUserName.text = null
            tvUserName.invisible()
            tvUserAge.gone()
            maskOne.visible()
            ivMatch.gone()
            tvRegion.gone()
            tvStd.gone()
            ibLike.gone()
            ibMessage.gone()
            maskTwo.visible()
            tvGold.gone()
            tagPremium.gone()
            ivPhotoVerify.gone()
            ivApproveIdea.gone()
            tvIncomeVerify.gone()
            unMatchTv.gone()
            tvVerifyMultimillionaire.gone()
            tvOnline.gone()
            photoLayout.visible(item.photoCnt >= 1)
            tvPhotoNum.text = item.photoCnt.toString()
        }

        // Show details when the viewer has gold or the subclass turns masking off. Otherwise, with
        // neither coins nor an offer, mask the card without a lock. If the profile was unlocked
        // with a coin (usedCoin 1), show it. Otherwise mask it and show the lock, except that
        // under a special offer the lock needs canBuy or a positive coin balance. For example,
        // specialOffer true, canBuy false and coins 0 leaves the lock hidden.
        if (gold || !noGoldHideInfo()) {
            showUserProfile()
        } else {
            if (!canUseCoins && !specialOffer) {
                hideUserProfile()
                ivLock.gone()
            } else {
                if (item.usedCoin == 1) {
                    showUserProfile()
                } else {
                    hideUserProfile()
                    if (specialOffer) {
                        if (specialOfferEntity?.canBuy == true || (specialOfferEntity?.coins
                                ?: 0) > 0
                        ) {
                            ivLock.visible()
                        } else {
                            ivLock.gone()
                        }
                    } else {
                        ivLock.visible()
                    }
                }
            }
        }

        // Must run after the show/hide step, because the icon row is shown only while at least one
        // of its three badges is visible.
        if (tagPremium.visibility == View.VISIBLE || tvVerifyMultimillionaire.visibility == View.VISIBLE || tvIncomeVerify.visibility == View.VISIBLE) {
            iconLyt.visible()
        } else {
            iconLyt.gone()
        }

        // Listeners are attached on every bind, so each click acts on the item currently bound to
        // this holder.
        ibLike.click {
            likeUser(item)
        }
        ibMessage.click { toChat(item) }
        unMatchTv.click {
            // The position is looked up when the button is tapped and falls back to 0 when the
            // provider has no adapter.
            moreBtnClick?.invoke(getAdapter()?.getItemPosition(item) ?: 0)
        }

        // The name turns grey for hidden profiles and white otherwise. Both branches set the
        // colour, so every bind assigns it.
        if (item.isHideProfile) {
            tvUserName.setTextColor(
                color(
                    tvUserName.context,
                    com.ralrofen.common.R.color.color_888888
                )
            )
        } else {
            tvUserName.setTextColor(
                color(
                    tvUserName.context,
                    com.ralrofen.common.R.color.white
                )
            )
        }
    }

    // Whether profile details are hidden from users without gold membership
    open fun noGoldHideInfo(): Boolean {
        // Returning false makes hideInfo false and sends every viewer down the showUserProfile
        // path.
        return true
    }

}

package com.ralrofen.profile.fragment

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import com.ralrofen.common.R
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.LifeWishEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.BundleContent
import com.ralrofen.common.router.RoutePageConstant
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.appendUrlSuffix
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.visibleViews
import com.ralrofen.profile.ProfileTopViewCallback

class ProfileFragment : BaseFragment() {


    private var profileTopViewCallback: ProfileTopViewCallback? = null


    private var userEntity: UserEntity? = null

    //购买的心愿记录
    private var wishEntity: LifeWishEntity? = null

    //请求个人资料是否成功
    private var requestProfileSuccess = false

    //是否来自搜索页面
    private var isFromSearch = false


    //是否是切换预览效果，如果是的话， matched expired的提示不展示
    private var isPreview = false

    private var pageType: String? = null

    private var helpString: String? = null

    //页面来源
    private var pageFrom: String? = null

    //匹配已过期
    private var matchedExpired = false

    //是否展示去搜索按钮
    private var showGoSearch = false

    private var winkUpgradeDialog: CustomAlertDialog? = null

    private fun bindActionClick() {
        showNavButton()

        ivWink.click {
            needVerify(requireContext()) {
                //verify 成功 后调用
                likeOrWink()
            }
        }

        ivLike.click {
            needVerify(context) {
                likeOrWink()
            }

        }

        imgMsg.click {
            actionMessage()
        }

        btnRematch.click {
            needVerify(context) {
                go(RoutePageConstant.Activity.RE_MATCH_LIST)
            }
        }



        tvIceBreakMsg.click {
            showIceBreakDialog(tvIceBreakMsg.text.toString())
        }

        tvSendMsg.click {
            sendIceBreakMsg(tvIceBreakMsg.text.toString())
        }

        if (!showGoSearch){
            btnAbnormalStateGoSearch.gone()
        }
        // The current activity is finished before routing to the main tab, then the discover
        // browse page is selected.
        btnAbnormalStateGoSearch.click {
            activity?.finish()
            go("/main/mainTab")
            PageManger.getInstance().mainPage.value = "/discover/tabDiscover"
            PageManger.getInstance().subPage.value = "/discover/browse"

        }

        tvAbnormalStateBlock.click {
            actionBlock()
        }

        tvAbnormalStateReport.click {
            go("/setting/report_feedback") {
                it.withBoolean(BundleContent.IS_FROM_PROFILE_FRAGMENT, true)
                it.withBoolean(BundleContent.IS_PREVIEW, isPreview)
                // With no user loaded, the id and name are passed as empty strings.
                it.withString(BundleContent.USER_ID, userEntity?.userId ?: "")
                it.withString(BundleContent.USERNAME, userEntity?.userName ?: "")
                it.withParcelable(BundleContent.USER_DATA, userEntity)
                it.withString(BundleContent.PAGE_TYPE, pageType ?: "")
                it.withInt(BundleContent.PROFILE_FLAG_TYPE, 2)
            }
        }

        // Retry on the error view repeats the profile request.
        loadingView.setErrorClickListener {
            requestProfile()
        }

        bottomUnblock.click {
            actionBlock()
        }



    }

    internal fun showWinkUpgradeDialog() {
        val message = string(R.string.label_wink_upgrade_tip)
        val messageSpan = string(R.string.label_wink_upgrade_now)

        val upgradeString = SpannableString(message)
        // The bold and clickable spans cover the first occurrence of label_wink_upgrade_now, so
        // that text must appear inside label_wink_upgrade_tip.
        val index = message.indexOf(messageSpan)
        upgradeString.setSpan(StyleSpan(Typeface.BOLD), index, index + messageSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val clickableSpan = object : ClickableSpan() {

            override fun onClick(widget: View) {
                goUpgrade {
                }
                winkUpgradeDialog?.dismiss()
            }

            // super is not called, so the link keeps the message's own text color and only gains
            // an underline.
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = true
            }
        }
        upgradeString.setSpan(
                clickableSpan,
                index, index + messageSpan.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        // Stored in the field before show() so the span's onClick can dismiss this same dialog.
        winkUpgradeDialog = CustomAlertDialog(
                requireContext(),
                message = upgradeString,
                confirm = string(R.string.label_upgrade),
                isLinkMessage = true,
                isShowCancel = false,
                confirmAction = {
                },
        )
        winkUpgradeDialog?.show()
    }

    private fun showNavButton() {
        if (!isFromSearch) {
            // Action buttons and the expired banner are hidden only for a preview not opened from
            // search.
            if (isPreview) {
                visibleViews(
                        visible = false,
                        ivLike,
                        imgMsg,
                        ivWink,
                        btnRematch,
                        csMatchedExpired
                )
            }
        }

    }

    private fun setIceBreakText(iceBreakText: String) {
        tvIceBreakMsg.text = iceBreakText
        // An empty ice-break text hides and disables the send button.
        if (iceBreakText.isNotEmpty()) {
            tvSendMsg.visible()
            tvSendMsg.setTextColor(color(R.color.text_theme))
            tvSendMsg.isEnabled = true
        } else {
            tvSendMsg.gone()
            tvSendMsg.setTextColor(color(R.color.text_sub_theme))
            tvSendMsg.isEnabled = false
        }

    }

    private fun setData(isFromRequest: Boolean = false) {
        // The top view is told about every update, including a null user.
        profileTopViewCallback?.onNewRequestUser(userEntity)
        if (userEntity == null) {
            infoRecycler.invisible()
            return
        }

        if (isPreview) {
            userEntity?.let {
                it.customizedHobbyList = userModel.customizedHobbyList.value?.toMutableList()
                        ?: mutableListOf()
            }

        }

        // The three early returns run before any adapter is filled, so a hidden, blocked-me or
        // empty blocked profile never shows photos or info. Preview skips the first two; the
        // blocked check applies in preview too but only when the user info is empty.
        if (userEntity != null && userEntity!!.isHideProfile() && !isPreview) {
            showHidden(0)
            pageType = "Hidden"
            return
        }

        if (userEntity != null && userEntity!!.isBlockedMe() && !isPreview) {
            showHidden(1)
            pageType = "Blocked_me"
            return
        }

        if (userEntity != null && userEntity!!.isBlocked() && userInfoIsEmpty()) {
            showHidden(2)
            pageType = "Blocked"
            return
        }

        matchedExpired = userEntity?.matchedExpired() ?: false
        userEntity?.setHelp(helpString)
        // The wish goal is attached only for data from a fresh request.
        if (isFromRequest) {
            userEntity?.setWishGoal(wishEntity)
        }


        if (userEntity != null && userEntity!!.isBlocked()) {
            loadActionButton(true)
            showBlockView()
        } else {
            showNormal()
            loadActionButton()
        }

        val isNormalEmpty = userPhotoAdapter.truePhotosCount < 1
        // The loading state is decided before setPhotos, which receives it as a flag, so this
        // order must stay.
        photoLoading.visible(isNormalEmpty && !isPreview && !requestProfileSuccess)
        infoRecycler.visible()

        userAdapter.pageFrom = pageFrom.toString()
        userAdapter.isPreview = isPreview
        userAdapter.isRequestProfileSuccess = requestProfileSuccess
        userAdapter.isFromRequest = isFromRequest
        userAdapter.userEntity = userEntity

        userPhotoAdapter.isPreview = isPreview
        // In preview the URL suffix is written into the entity's own photo, pet and luxury lists,
        // not into copies.
        userEntity?.let { entity ->
            if (isPreview) {
                entity.photos.forEach {
                    it.url = it.url.appendUrlSuffix()
                }
                entity.petAlbum.forEach {
                    it.url = it.url.appendUrlSuffix()
                }
                entity.luxuryAlbum.forEach {
                    it.url = it.url.appendUrlSuffix()
                }
            }
            userPhotoAdapter.setPhotos(entity, photoLoading.visibility == View.VISIBLE)
            initTopPhotoMenu(0, userPhotoAdapter.data)

        }

        calculatePhotoPosition()

        if (!isPreview) {
            jumpToPhotoAlbum()
        }

        bindLikeView()

        userAdapter.notifyPhotoSection()

        setActionBtnAnim(ivLike)
        setActionBtnAnim(ivWink)
        // The message button starts 100ms after the other two so it moves in slightly behind them.
        lifecycleHandler.postDelayed({
            setActionBtnAnim(imgMsg)
        }, 100L)

    }

    internal fun setActionBtnAnim(targetView: View) {
        if (targetView.visibility == View.VISIBLE) {
            // Buttons spring up by 120dp when the ice-break row is showing, otherwise by 96dp;
            // hidden buttons are not animated.
            val bottomMargin = if (llIceBreak.visibility == View.VISIBLE) (-120).dp else (-96).dp
            SpringAnimation(targetView, DynamicAnimation.TRANSLATION_Y, bottomMargin)
                    .apply {
                        spring.dampingRatio = SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY
                        spring.stiffness = SpringForce.STIFFNESS_LOW
                    }.start()
        }
    }

    private fun bindLikeView() {
        if (userEntity == null) {
            return
        }
        var isShow = true
        // Read as (!isMatch && !matchedExpired) || isPreview, so preview always ends up hiding
        // likeView.
        if (!userEntity!!.isMatch() && !matchedExpired || isPreview) {
            if (userEntity!!.likedMe == 1 && !isPreview) {
                // "Likes You" is shown only to gold viewers; everyone else gets no badge for an
                // unmatched like.
                if (UserManager.getInstance().user?.isGold() == true) {
                    profileIvLike.setImageResource(R.drawable.icon_liked_profile_white)
                    profileTvLike.text = "Likes You"
                } else {
                    isShow = false
                }
            } else {
                isShow = false
            }
        } else if (matchedExpired) {
            profileIvLike.setImageResource(R.drawable.icon_match_expired_whie)
            profileTvLike.text = string(R.string._match_you_expired)
        } else {
            profileIvLike.setImageResource(R.drawable.icon_match_profile_whie)
            profileTvLike.text = string(R.string._match_you)
        }
        likeView.visible(isShow)
    }


    private fun setPositionText(position: Int) {
        // With fewer than two real photos the counter and its container are always hidden.
        if (userPhotoAdapter.truePhotosCount < 2) {
            photoNum.gone()
            llPhotoMum.gone()
            return
        }
        var pos = position
        // A negative position is treated as the first item; a position past the data leaves the
        // views as they were.
        if (pos < 0) {
            pos = 0
        }

        if (userPhotoAdapter.data.size > pos) {
            val entity = userPhotoAdapter.data[pos]
            if (entity.type == 1002 || entity.type == 1001 || entity.type == 1003 || entity.type == 1007|| entity.type == 1008) {
                llPhotoMum.visible()
                photoNum.visible()
                // For example, position 2 with 5 real photos shows "3 / 5".
                photoNum.text = (pos + 1).toString() + " / " + userPhotoAdapter.truePhotosCount
            } else {
                photoNum.gone()
                llPhotoMum.gone()
            }

            if (entity.type == 1002) {
                ivPrivateLock.visible()
                if (ivPrivateLock.visibility == View.VISIBLE) {
                    // The open lock shows only when privateAlbumStatus is 1 and the profile is not
                    // the signed-in user's own.
                    if (userEntity?.privateAlbumStatus == 1 && userEntity?.userId != UserManager.getInstance().user?.userId) {
                        ivPrivateLock.setImageResource(R.drawable.icon_profile_private_small_lock_open)
                    } else {
                        ivPrivateLock.setImageResource(R.drawable.icon_profile_private_small_lock)
                    }
                }

            } else {
                ivPrivateLock.gone()
            }

        }
    }


}

package com.ralrofen.profile.fragment

import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.VerifyDialog
import com.ralrofen.common.dialog.WinkLimitDialog
import com.ralrofen.common.event.PrivateNoteEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.ServiceConfigManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil

class ProfileFragment : BaseFragment() {

    var userId: String? = null

    private var userEntity: UserEntity? = null

    private fun actionMessage() {
        val targetUser = userEntity
        // targetUser is read before the route is built. A missing profile passes a null userId.
        go("/message/messageChat") {
            it.withString("userId", targetUser?.userId)
        }
        AnalysisHelper.logEvent("User_profile_Message_Type")
    }

    fun requestPrivateAlbum() {
        ApiService
            .getApi()
            .actionPrivateAlbum(userEntity?.userId.toString(), "request")
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                if (it.result) {
                    // Status 2 is set locally so the adapters can redraw without reloading the
                    // profile.
                    userEntity?.privateAlbumStatus = 2
                    setRequestPrivateAccess()
                }
            }, { }))
        // This event is logged as soon as the request is sent, before any response arrives.
        AnalysisHelper.logEvent("User_profile_Request_Private_Successful")
    }

    private fun setRequestPrivateAccess() {
        userAdapter.setRequestPrivateAccess()
        userEntity?.let { userPhotoAdapter.setPhotos(it) }
        userPhotoAdapter.notifyDataSetChanged()
    }

    /**
     * 分享私密相册，自己对该用户隐藏资料时先弹出提示
     */
    fun doSharePrivatePhoto() {
        // Does nothing until a profile has been loaded.
        val curUserEntity = userEntity ?: return
        // When the own profile is hidden from this user, the dialog only informs, and nothing is
        // shared.
        if (UserManager.instance.user?.isHideProfileForUser(curUserEntity) == true) {
            CustomAlertDialog.getHiddenProfileDialog(requireContext()).show()
            return
        }

        context.needVerify {
            ApiService.getApi()
                .actionPrivateAlbum(userEntity?.userId.toString(), "share")
                .compose(RxUtil.ioMain()).compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    if (it.result) {
                        userPhotoAdapter.notifyDataSetChanged()
                    }
                }))
        }
    }

    /**
     * 已拉黑：先解除拉黑
     * 自己没有照片：提示上传照片
     * 已隐藏：需要解隐藏
     * 否则验证后执行 action
     */
    fun requestStatusCheck(action: () -> Unit) {
        // Checks run in a fixed order: blocked, then own photos, then hidden. Each earlier case
        // stops the action.
        val curUser = UserManager.instance.user
        if (userEntity?.isBlocked == true) {
            unblock()
            return
        }
        val photos = UserManager.instance.user?.photos
        if (photos.isNullOrEmpty()) {
            showUploadYourBestPhotoTip()
            return
        }

        val isHiddenUser = (userEntity?.let { user -> curUser?.isHideProfileForUser(user) } == true)
        if (isHiddenUser) {
            unHide(true) {
                context.needVerify { action() }
            }
        } else {
            context.needVerify { action() }
        }
    }

    fun actionBlock() {
        if (userEntity?.isBlocked == true) {
            ApiService.getApi().unblockUser(userId.toString()).compose(RxUtil.ioMain()).compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    if (it.result) {
                        userEntity?.blocked = 0
                        // The event is posted so other screens that hold this user can update its
                        // blocked state.
                        val updateBlockedEvent = UpdateUserStateEvent(userEntity?.userId.toString(), blocked = 0)
                        EventBusHelper.post(updateBlockedEvent)
                        ToastUtils.textToast(
                            string(com.ralrofen.common.R.string.label_unblocked_tips),
                            level = ToastUtils.TOAST_LEVEL_SUCCESS
                        )
                    }
                }, { }))
        } else {
            // The chosen reason is sent with the block request. The last callback opens the report
            // screen for the same user instead.
            BlockUserDialog(requireContext(), { reason ->
                ApiService.getApi().blockUser(userId.toString(), reason)
                    .compose(RxUtil.ioMain()).compose(withLoading())
                    .subscribe(HttpResultSubscriber(this, {
                        if (it.result) {
                            userEntity?.blocked = 1
                            EventBusHelper.post(UpdateUserStateEvent(userEntity?.userId.toString(), blocked = 1))
                        }
                    }, { }))
            }, null, {
                go("/setting/report_feedback") {
                    it.withString("userId", userId)
                }
            }).show()
        }
    }

    private fun showUserHasBlockDialog() {
        CustomAlertDialog(
            requireContext(),
            getString(com.ralrofen.common.R.string.label_member_block_title),
            getString(com.ralrofen.common.R.string.label_unblock_member_tip),
            originBtnText = string(com.ralrofen.common.R.string.label_ok),
            originBtnTextColorRes = com.ralrofen.common.R.color.text_theme
        ).show()
    }

    /**
     * Here the own-photo check comes before the blocked check, unlike requestStatusCheck.
     */
    fun actionLike() {
        val curUser = UserManager.instance.user
        val photos = curUser?.photos
        if (photos.isNullOrEmpty()) {
            showUploadYourBestPhotoTip()
            return
        }
        if (userEntity?.isBlocked == true) {
            unblock()
            return
        }
        userEntity?.let {
            if (UserHelper.likeActionNeedUnHide(it) && UserManager.instance.user?.isGold == false) {
                unHide()
                return
            }
        }
        // The like quota applies only when the user is not liked yet (liked == 0).
        if (userEntity?.liked == 0 && !ServiceConfigManager.instance.canLike()) {
            WinkLimitDialog(requireContext(), userEntity?.username.toString(), 1).show()
        } else {
            // The verify prompt is skipped while registerIn1Day is true.
            if (!registerIn1Day) {
                // The user is copied into a ListUserEntity through a JSON round trip, so only
                // fields with matching names carry over.
                val listUserEntity = JsonUtil.fromJson<ListUserEntity>(
                    JsonUtil.toJson(userEntity), ListUserEntity::class.java
                )
                VerifyDialog.shouldShow(requireContext(), listUserEntity)
            }
            // like runs only after needVerify lets it through.
            context.needVerify(action = ::like)
        }
    }

    fun actionWink() {
        val curUser = UserManager.instance.user
        userEntity?.let { usr ->
            when {
                usr.isBlocked -> unblock()
                // Gold members skip the unhide prompt and can wink while hidden.
                curUser?.isHideProfileForUser(usr) == true && !curUser.isGold -> {
                    // After unhiding, the method is called again, so the premium limit and the
                    // wink quota are still checked.
                    unHide(true, { actionWink() })
                }
                usr.limitPremiumAndVerifyWinkOnly() -> {
                    showLimitWinkDialog()
                }
                !ServiceConfigManager.instance.canWink() -> {
                    WinkLimitDialog(requireContext(), usr.username, 0).show()
                }
                else -> {
                    if (!registerIn1Day) {
                        val listUserEntity = JsonUtil.fromJson<ListUserEntity>(
                            JsonUtil.toJson(userEntity),
                            ListUserEntity::class.java
                        )
                        VerifyDialog.shouldShow(requireContext(), listUserEntity)
                    }
                    // The target's verified and verifiedIncome flags go with the wink.
                    wink(usr.verified, usr.verifiedIncome)
                }
            }
        }
    }

    /**
     * Nothing is sent until the user confirms the dialog. successFun runs only after the server
     * accepts the change.
     */
    fun unHide(
        showLoading: Boolean = false,
        successFun: (() -> Unit)? = null
    ) {
        CustomAlertDialog.getDealBySelfHiddenProfileDialog(requireContext()) {
            unHideProfile(this, showLoading, successFun)
        }.show()
    }

    /**
     * The loading indicator is shown only when showLoading is true. It is dismissed in both the
     * success and failure callbacks, so it never stays on screen after the request ends.
     */
    private fun unHideProfile(owner: LifecycleOwner,
        showLoading: Boolean = false,
        successFun: (() -> Unit)? = null) {
        if (showLoading) {
            this.showLoading()
        }
        // Requires a logged-in user. If only a gender is hidden, that setting is cleared;
        // otherwise the hide-from-everyone setting is cleared. In both cases it is set back to 0.
        val oriHiddenGender = UserManager.instance.user!!.hiddenGender
        val param = if (oriHiddenGender > 0) "hidden_gender" else "hidden_all"
        ApiService.getApi()
                .setProfilePrivacy(param, 0L)
                .compose(RxUtil.ioMain())
                .subscribe(
                    HttpResultSubscriber(owner,
                        {
                            if (showLoading) {
                                dismissLoading()
                            }
                            successFun?.invoke()
                        },
                        {
                            if (showLoading) {
                                dismissLoading()
                            }
                        }
                    )
                )
    }

    fun inviteUserPostPhoto() {
        ApiService.getApi().inviteUserPostPhoto(userEntity?.userId.toString()).compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                if (it.result) {
                    userEntity?.hasRequestedPhoto = 1
                    userEntity?.let {
                        userPhotoAdapter.setPhotos(it)
                    }
                    userPhotoAdapter.notifyDataSetChanged()
                }
            }, { }))
    }

    fun saveNote(note: String) {
        // With no profile loaded, an empty user id is sent.
        ApiService.getApi().savePrivateNote(note, userEntity?.userId ?: "")
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(
                this,
                {
                    userEntity?.note = note
                    // Stored in whole seconds as a string, for example 5,250 ms gives "5".
                    userEntity?.noteDate = (System.currentTimeMillis() / 1000).toString()
                    // The adapter's user is set as well, so the note row shows the new text.
                    userAdapter.user.note = note
                    userAdapter.notifyPrivateNote()
                    EventBusHelper.post(PrivateNoteEvent())
                },
                { },
                { }
            ))
    }

    fun showUploadYourBestPhotoTip() {
        CustomAlertDialog(
            requireContext(),
            originBtnText = string(com.ralrofen.common.R.string.label_Add_Photos),
            title = string(com.ralrofen.common.R.string.label_upload_your_best_photos),
            desc = string(com.ralrofen.common.R.string.tips_need_upload_photo),
            originBtnTextColorRes = com.ralrofen.common.R.color.text_theme,
            action = { }
        ).show()
    }

    companion object
}

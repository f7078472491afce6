package com.ralrofen.profile.fragment

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.EditPhotoEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PhotoBrowserEvent
import com.ralrofen.common.event.PhotoBrowserRemindEvent
import com.ralrofen.common.event.PremiumExpireEvent
import com.ralrofen.common.event.SharePrivatePhoto
import com.ralrofen.common.event.SharePrivatePhotoEvent
import com.ralrofen.common.event.UpdateHideFromSearchEvent
import com.ralrofen.common.event.UpdateProfileCommentEvent
import com.ralrofen.common.event.UpdateProfileVideoEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.router.provider.MessageProvider
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.profile.ProfileTopViewCallback
import com.ralrofen.profile.activity.UserProfileActivity
import com.ralrofen.profile.dialog.IceBreakDialog
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ProfileFragment: BaseFragment() {

    private var profileTopViewCallback: ProfileTopViewCallback? = null
    private var isPreview: Boolean = false

    internal var userEntity: UserEntity? = null
    internal var userId: String? = null
    private var pageFrom: String? = null
    private var pageType: String? = null

    private fun unblockFormPrivateNote(successFun: () -> Unit) {
        userEntity?.let {
            // After a successful unblock, the flag is cleared and the view refreshed before the
            // caller's callback runs.
            CustomAlertDialog.getUnblockDialog(requireContext(), it.userId, this, {
                it.isBlocked = 0
                setData()
                successFun()
            }).show()
        }
    }

    internal fun hideFromSearch(){
        // Only a known non-gold user who is hiding is sent to upgrade. Unhiding is open to
        // everyone, and a null current user falls through to the API calls.
        if (UserManager.getInstance().user?.isGold()==false && userEntity?.isHideFromSearch==false) {
            goUpgrade { }
        } else if (userEntity?.isHideFromSearch==true){
            // This resource flag chooses between the two endpoints for the same action.
            if(boolean(R.bool.search_use_new_api)){
                ApiService.getApi().newUnHideProfileFromSearch(userEntity?.userId.toString())
            }else{
                ApiService.getApi().unHideProfileFromSearch(userEntity?.userId.toString())
            }.compose(RxUtil.ioMain()).compose(withLoading())
                .subscribe(HttpResultSubscriber(this,{
                    // Local state and the events change only on success. The error handler is
                    // empty, so a failed call leaves hideFromSearch as it was.
                    userEntity?.hideFromSearch = 0
                    ToastUtils.textToast(string(R.string.un_hide_from_search_success), level = ToastUtils.TOAST_LEVEL_SUCCESS)
                    EventBusHelper.post(UpdateHideFromSearchEvent(userEntity?.userId.toString(),false))
                    EventBusHelper.post(UpdateUserStateEvent(userEntity?.userId.toString(), isHideFormSearch = 0))
                },{ }))
        } else {
            if(boolean(R.bool.search_use_new_api)){
                ApiService.getApi().newHideProfileFromSearch(userEntity?.userId.toString())
            }else{
                ApiService.getApi().hideProfileFromSearch(userEntity?.userId.toString())
            }
                    .compose(RxUtil.ioMain()).compose(withLoading())
                    .subscribe(HttpResultSubscriber(this,{
                        userEntity?.hideFromSearch = 1
                        ToastUtils.textToast(string(R.string.hide_from_search_success), level = ToastUtils.TOAST_LEVEL_SUCCESS)
                        EventBusHelper.post(UpdateHideFromSearchEvent(userEntity?.userId.toString(),true))
                        EventBusHelper.post(UpdateUserStateEvent(userEntity?.userId.toString(), isHideFormSearch = 1))
                    },{ }))
        }
    }


    private fun showIceBreakDialog(iceBreakText: String?){
        val dialog = IceBreakDialog({
            sendIceBreakMsg(it)
        }, {
            // The second callback stores a non-null draft back into the ice-break text.
            it?.let{setIceBreakText(it)}
        }, userId?:"",this)
        val bundle = Bundle()
        bundle.putString("msgContent",iceBreakText)
        dialog.arguments = bundle
        // commitAllowingStateLoss avoids an exception if the dialog is added after the state was
        // saved.
        childFragmentManager.beginTransaction().add(dialog,IceBreakDialog::class.simpleName).commitAllowingStateLoss()
    }

    private fun sendIceBreakMsg(it: String?) {
        // An empty or null message is not sent.
        if (it.isNullOrEmpty()) return
        // Gold users send at once and the draft is cleared. Others keep the text as a draft and go
        // to upgrade.
        if (UserManager.getInstance().user?.isGold()== true) {
            setIceBreakText("")
            MessageProvider.getInstance()?.service?.sendMessage(it,userEntity?.userId.toString(),userEntity?.roomId.toString())
            ToastUtils.textToast(
                    R.string.message_sent_new,
                    level = ToastUtils.TOAST_LEVEL_SUCCESS,
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL,
                    textSize = 14f
            )
            llIceBreak.gone()
        } else {
            setIceBreakText(it)
            goUpgrade(labelString ="Useprofile_Message quick")
        }
    }


    private fun analysisLog() {
        val isVerified = if (userEntity?.isVerified == true) "Yes" else "No"
        // A pending profile always logs "Pending", whatever pageType was passed in.
        pageType = if (userEntity?.profilePending() == true) "Pending" else pageType
        // The view is logged only when the source page is known.
        if (!pageFrom.isNullOrEmpty()) {
            AnalysisHelper.logEvent("User_Profile_Page_View",
                mapOf("Page_from" to pageFrom!!,
                    "Verified" to isVerified,
                    "Page Type" to pageType))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoEditEvent(event: EditPhotoEvent) {
        setUserInfo(event.photoEntity)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateUserStateEvent) {
        // An event for another user reloads this profile; for this user, only the fields the event
        // sets (0 or 1) are applied and any other value leaves them as they are.
        if (event.userId == userEntity?.userId) {
            when (event.isBlocked) {
                1 -> {
                    userEntity?.isBlocked = 1
                    setData()
                    // Once blocked, a profile that is not in the foreground closes its activity
                    // instead of staying open.
                    if (!isResumed) {
                        activity?.finish()
                    }
                }
                0 -> {
                    requestProfile(false)
                }
            }
            when (event.isHideFormSearch) {
                1 -> {
                    userEntity?.hideFromSearch = 1
                }
                0 -> {
                    userEntity?.hideFromSearch = 0
                }
            }
            when (event.canWink) {
                1 -> {
                    userEntity?.canWink = 1
                }
                0 -> {
                    userEntity?.canWink = 0
                }
            }
        } else {
            requestProfile()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateProfileCommentEvent(event: UpdateProfileCommentEvent) {
        if (userEntity?.userId != event.profId) {
            return
        }
        userAdapter.userProfilePostCommentProvider.commentEntityList = event.lastProfileComment
        // The count is clamped at zero, e.g. 3 comments with needRemoveSize 5 gives 0, not -2.
        if (event.needRemoveSize <= userAdapter.userProfilePostCommentProvider.profileCommentNumber) {
            userAdapter.userProfilePostCommentProvider.profileCommentNumber -= event.needRemoveSize
        } else {
            userAdapter.userProfilePostCommentProvider.profileCommentNumber = 0
        }
        if (userAdapter.userProfilePostCommentProvider.profileCommentNumber < 0) userAdapter.userProfilePostCommentProvider.profileCommentNumber =
            0
        // Only the row whose data entry is "14" is redrawn, not the whole list.
        val commentPosition = userAdapter.data.indexOf("14")
        userAdapter.notifyItemChanged(commentPosition)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun sharePrivatePhotoEvent(event: SharePrivatePhotoEvent){
        if (event.userId != userEntity?.userId) return

        when(event.hadSharePrivatePhoto){
            SharePrivatePhoto.UN_SHARE_ACTION -> {
                userAdapter.setSharePrivateAlbum(false)
            }
            SharePrivatePhoto.SHARE_ACTION ->{
                userAdapter.setSharePrivateAlbum(true)
            }
        }

        // The raw value is stored for every action, including ones the when above ignores.
        userEntity?.canAccessMyPrivate = event.hadSharePrivatePhoto.value
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateProfileVideoEvent) {
        // Only the preview shows the logged-in user's own videos, so other profiles skip this
        // update.
        if (isPreview) {
            userAdapter.updateVideos(UserManager.getInstance().user?.profileVideo)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PhotoBrowserEvent) {
        if (userEntity?.userId != event.userId) return
        event.requestPrivateAlbumAccess?.let {
            userEntity?.privateAlbumStatus = it
            userAdapter.setRequestPrivateAccess()
            userPhotoAdapter.setRequestPrivateAccess(status = it)
        }
        // The scroll happens first. photoScrollIndex runs 200 ms later so the recycler has laid
        // out the target. Exceptions are only printed.
        try {
            photoRecycler.scrollToPosition(event.index)
            photoRecycler.postDelayed({
                photoScrollIndex(event.index)
            }, 200L)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PhotoBrowserRemindEvent) {
        if (userEntity?.userId != event.userId) return
        event.hasRequestedPhoto?.let {
            userEntity?.hasRequestedPhoto = it
            userPhotoAdapter.setPhotos(userEntity!!)
            userPhotoAdapter.notifyDataSetChanged()
            userAdapter.notifyDataSetChanged()
        }
        try {
            photoRecycler.scrollToPosition(event.index)
            photoRecycler.postDelayed({
                photoScrollIndex(event.index)
            }, 200L)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The callback is set only when the host is UserProfileActivity; otherwise it stays null.
        if (context is UserProfileActivity) {
            profileTopViewCallback = context as ProfileTopViewCallback
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PaySuccessEvent) {
        // After payment, the first item of type 1004 is removed and the list scrolls to the new
        // last item.
        userPhotoAdapter.data.find { it.type == 1004 }?.let {
            userPhotoAdapter.remove(it)
            photoScrollIndex(userPhotoAdapter.data.size - 1)
        }
        userAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExpireEvent(event: PremiumExpireEvent) {
        // Only an actual expiry triggers a redraw.
        if (event.expired) {
            userAdapter.notifyDataSetChanged()
        }
    }
}

package com.ralrofen.profile.fragment

import android.view.Gravity
import com.ralrofen.common.data.entity.CustomizedHobbyEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog2
import com.ralrofen.common.dialog.GetPrideMonthSuccessPopWindow
import com.ralrofen.common.dialog.RateUsDialog
import com.ralrofen.common.event.BackToTopProfileEvent
import com.ralrofen.common.event.CancelLikeUserPhotoEvent
import com.ralrofen.common.event.DeleteProfilePhotoCommentEvent
import com.ralrofen.common.event.LightUpPrideMonthEvent
import com.ralrofen.common.event.LikeUserPhotoEvent
import com.ralrofen.common.event.NeedNextAnswerQuestionEvent
import com.ralrofen.common.event.NewProfileCommentEvent
import com.ralrofen.common.event.NewProfilePhotoCommentEvent
import com.ralrofen.common.event.ProfileCommentEvent
import com.ralrofen.common.extend.myIsDigitsOnly
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.appendUrlSuffix
import com.ralrofen.libs.utils.json.JsonUtil
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

// This excerpt holds the event handlers and photo-list helpers of ProfileFragment: like and comment
// updates, the pride-month popup, question refresh, photo album scrolling and browsing, and tag loading.
// Members used here but declared in other parts of the class:
//   private fun getInfoRecycler(): RecyclerView
//   private fun getPhotoRecycler(): RecyclerView
//   private fun getUserPhotoAdapter(): UserProfilePhotosAdapter
//   internal fun getUserAdapter(): UserProfileAdapter
//   private fun photoScrollIndex(position: Int)
//   fun requestProfile(refresh: Boolean, entity: PhotoEntity?) (both parameters have default values)
class ProfileFragment : BaseFragment() {

    internal var userEntity: UserEntity? = null
    @JvmField
    var userId: String? = null

    private var isPreview = false

    private var firstIndexOfPrivate = 0
    private var firstIndexOfLuxury = 0
    private var firstIndexOfPet = 0
    private var mCustomizedTags: List<CustomizedHobbyEntity>? = null



    /**
     * 刷新评论数据
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NewProfileCommentEvent) {
        requestProfile()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventCommentState(event: ProfileCommentEvent) {
        // A state of 0 or more updates the comment row in place. A state of -1 reloads the whole
        // profile, but only when the event is for the user shown here. A null state or any other
        // negative value is ignored.
        if (event.state != null && event.state!! >= 0) {
            getUserAdapter().updateCommentState(event)
            return
        } else if ((event.state != null && event.state == -1) && event.userId == userId) {
            requestProfile()
        }
    }

    /**
     * 刷新对照片点赞
     * @param event LikeUserPhotoEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LikeUserPhotoEvent) {
        dealLikePhoto(event.userEntity, event.attachId, true)
    }

    /**
     * 刷新对照片取消点赞
     * @param event CancelLikeUserPhotoEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CancelLikeUserPhotoEvent) {
        dealLikePhoto(event.userEntity, event.attachId, false)
    }

    private fun dealLikePhoto(otherUserEntity: UserEntity, attachId: String?, isAdd: Boolean) {
        // The event's entity replaces the shown one only when both have the same userId. Otherwise
        // the counts below change on the photos this fragment already holds.
        if (userEntity?.userId == otherUserEntity.userId) {
            userEntity = otherUserEntity
        }
        // In preview, the global current user is set to whichever entity is now held, which may be
        // the one taken from the event.
        if (isPreview) {
            UserManager.getInstance().user = userEntity
        }
        userEntity?.let {
            // The attachId may be in any of the four albums, so all are scanned. Every photo with
            // a matching attachId is changed, and a null attachId matches photos whose attachId is
            // also null.
            changeLikeCnt(it.photos, attachId, isAdd)
            changeLikeCnt(it.privateAlbum, attachId, isAdd)
            changeLikeCnt(it.luxuryAlbum, attachId, isAdd)
            changeLikeCnt(it.petAlbum, attachId, isAdd)

            getUserPhotoAdapter().setPhotos(it)
            UserManager.getInstance().putUserInfo(it)
        }
    }

    /**
     * 更改点赞数量
     */
    private fun changeLikeCnt(list: List<PhotoEntity>, attachId: String?, isLike: Boolean) {
        list.forEach {
            if (it.attachId == attachId) {
                if (isLike) {
                    it.liked = 1
                    it.likeCnt++
                } else {
                    it.liked = 0
                    it.likeCnt--
                }
            }
        }
    }

    /**
     * 刷新对照片评论
     * @param event NewProfilePhotoCommentEvent 评论发送成功
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NewProfilePhotoCommentEvent) {
        dealCommentPhoto(event.attachId, event.userId, true)
    }

    /**
     * 刷新对照片删除评论
     * @param event DeleteProfilePhotoCommentEvent 评论删除成功
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DeleteProfilePhotoCommentEvent) {
        dealCommentPhoto(event.attachId, event.userId, false)
    }

    /**
     * 点亮彩虹轮
     * @param event LightUpPrideMonthEvent 点亮彩虹轮
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun lightUpPrideMonthEvent(event: LightUpPrideMonthEvent) {
        if (event.from == "KEY_OPEN_FROM_PROFILE") {
            activity?.let {
                val monthSuccess = GetPrideMonthSuccessPopWindow(it)
                monthSuccess.setOnDismissListener {
                    // Restores full window opacity on dismiss. This undoes the 0.4 dimming applied
                    // right after the popup is shown.
                    val windwoLp = requireActivity().window.attributes
                    windwoLp.alpha = 1f
                    requireActivity().window.attributes = windwoLp
                }
                if (!monthSuccess.isShowing) {
                    monthSuccess.showAtLocation(mRoot, Gravity.CENTER, 0, 0)
                    //降低透明度
                    val windowLp = requireActivity().window.attributes
                    windowLp.alpha = 0.4f
                    requireActivity().window.attributes = windowLp
                }
            }
        }
    }

    private fun dealCommentPhoto(attachId: String?, userId: String?, isAdd: Boolean) {
        // Comment events for other users are dropped. If both ids are null the check passes, but
        // the let block below does nothing.
        if (userId != userEntity?.userId) {
            return
        }
        userEntity?.let {
            changeCommentCnt(it.photos, attachId, isAdd)
            changeCommentCnt(it.privateAlbum, attachId, isAdd)
            changeCommentCnt(it.luxuryAlbum, attachId, isAdd)
            changeCommentCnt(it.petAlbum, attachId, isAdd)
            getUserPhotoAdapter().setPhotos(it)
            UserManager.getInstance().putUserInfo(it)
        }
    }

    private fun changeCommentCnt(list: List<PhotoEntity>, attachId: String?, isAdd: Boolean) {
        list.forEach {
            if (it.attachId == attachId) {
                if (isAdd) {
                    it.commentCnt++
                } else {
                    it.commentCnt--
                }
            }
        }
    }

    private fun updatePhotoData(photoEntity: PhotoEntity) {
        val attachId = photoEntity.attachId
        var index: Int
        // Type picks the album to search. Type 1002 entries keep their url and only turn caching
        // off. Types not listed here change nothing. userEntity must be non-null.
        if (photoEntity.type == 1007) {
            index = userEntity!!.petAlbum.indexOfFirst { it.attachId == attachId }
            if (index != -1) {
                userEntity!!.petAlbum[index].url = userEntity!!.petAlbum[index].url.appendUrlSuffix()
            }
        } else {
            when (photoEntity.type) {
                1001 -> {
                    index = userEntity!!.photos.indexOfFirst { it.attachId == attachId }
                    if (index != -1) {
                        userEntity!!.photos[index].url = userEntity!!.photos[index].url.appendUrlSuffix()
                    }
                }
                1002 -> {
                    index = userEntity!!.privateAlbum.indexOfFirst { it.attachId == attachId }
                    if (index != -1) {
                        userEntity!!.privateAlbum[index].useCache = false
                    }
                }
                1003 -> {
                    index = userEntity!!.luxuryAlbum.indexOfFirst { it.attachId == attachId }
                    if (index != -1) {
                        userEntity!!.luxuryAlbum[index].url = userEntity!!.luxuryAlbum[index].url.appendUrlSuffix()
                    }
                }
            }
        }
    }

    private fun showRateUsDialog(form: String) {
        // The caller's string is used as the preference key, so the dialog appears at most once
        // per key. The flag is saved after show() is called.
        if (!SharedPreferenceUtil.get(form, false)) {
            RateUsDialog(requireContext()).show()
            SharedPreferenceUtil.put(form, true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNeedNextAnswerQuestionEvent(event: NeedNextAnswerQuestionEvent) {
        if (isPreview) {
            // This runs only in preview. The question is copied from the global user. An existing
            // funQuestionAnswer object is kept, and only its answeredCount is copied into it. Both
            // the adapter's entity and the global user must be non-null.
            getUserAdapter().userEntity!!.question = UserManager.getInstance().user!!.question
            if (getUserAdapter().userEntity!!.funQuestionAnswer != null) {
                getUserAdapter().userEntity!!.funQuestionAnswer!!.answeredCount = UserManager.getInstance().user!!.funQuestionAnswer!!.answeredCount
            } else {
                getUserAdapter().userEntity!!.funQuestionAnswer = UserManager.getInstance().user!!.funQuestionAnswer
            }
            // The row to refresh is the first adapter item equal to "11".
            val index = getUserAdapter().data.indexOfFirst { it == "11" }
            getUserAdapter().notifyItemChanged(index)
        }
    }

    private fun calculatePhotoPosition() {
        // Each value is -1 when no photo of that type exists. showPhotoAlbum checks for this
        // before scrolling.
        firstIndexOfPrivate = getUserPhotoAdapter().data.indexOfFirst { it.type == 1002 }
        firstIndexOfLuxury = getUserPhotoAdapter().data.indexOfFirst { it.type == 1003 }
        firstIndexOfPet = getUserPhotoAdapter().data.indexOfFirst { it.type == 1007 }
    }

    internal fun showPhotoAlbum(type: Int, albumId: Int): Int {
        // Stays 0 for an unlisted type or an album that is not found. In that case the list is not
        // scrolled, but 0 is still reported and passed on.
        var index = 0
        when (type) {
            1 -> {
                getPhotoRecycler().scrollToPosition(0)
                index = 0
            }
            2 -> {
                if (firstIndexOfPrivate > -1) {
                    getPhotoRecycler().scrollToPosition(firstIndexOfPrivate)
                    index = firstIndexOfPrivate
                }
            }
            5 -> {
                if (firstIndexOfLuxury > -1) {
                    getPhotoRecycler().scrollToPosition(firstIndexOfLuxury)
                    index = firstIndexOfLuxury
                }
            }
            12 -> {
                if (firstIndexOfPet > -1) {
                    getPhotoRecycler().scrollToPosition(firstIndexOfPet)
                    index = firstIndexOfPet
                }
            }
            15 -> {
                val position = getUserPhotoAdapter().data.indexOfFirst { it.albumId == albumId }
                if (position > -1) {
                    getPhotoRecycler().scrollToPosition(position)
                    index = position
                }
            }
        }
        // The 200 ms delay lets scrollToPosition take effect before photoScrollIndex runs.
        getPhotoRecycler().postDelayed({ photoScrollIndex(index) }, 200L)

        return index
    }

    internal fun jumpBrowser(entity: PhotoEntity) {
        val index = getUserPhotoAdapter().data.indexOfFirst { it.attachId == entity.attachId }
        "/common/photoBrowser".go {
            withString("photos", JsonUtil.toJson(getUserPhotoAdapter().data))
            // An attachId not found in the list opens the browser at the first photo.
            withInt("index", if (index < 0) 0 else index)
            withString("user_entity", JsonUtil.toJson(userEntity))
            withBoolean("is_preview", isPreview)
            withBoolean("IS_CAN_COMMENT", true)
            withString("OPEN_FROM", "open_form_profile")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBackToTopEvent(event: BackToTopProfileEvent) {
        getInfoRecycler().scrollToPosition(0)
    }

    private fun requestCustomizedTags() {

        val id = userId
        // Only all-digit ids reach toInt(). A null or non-numeric id skips the request entirely.
        if (id == null || !id.myIsDigitsOnly()) return
        ApiService.api
            .getCustomizedHobby(id.toInt())
            .compose(RxUtil.ioMain<List<CustomizedHobbyEntity>>())
            .subscribe(HttpResultSubscriber<List<CustomizedHobbyEntity>>(onSuccess = {
                if (it.isNotEmpty()) {
                    // The adapter's user and mCustomizedTags each get their own mutable copy of
                    // the result.
                    getUserAdapter().user.customizedHobbyList = it.toMutableList()
                    mCustomizedTags = it.toMutableList()
                    // notifyHobby is posted to the recycler so it runs after the data assignment,
                    // on a later pass of the main loop.
                    getInfoRecycler().post {
                        getUserAdapter().notifyHobby()
                    }
                }
            }))
    }

    private fun showLimitWinkDialog() {
        activity?.let {
            CustomAlertDialog2(it) { }.show()
        }
    }

    companion object
}

package com.ralrofen.profile.fragment

import android.view.Gravity
import android.view.View
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.data.entity.CustomizedHobbyEntity
import com.ralrofen.common.data.entity.LifeWishEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.event.UpdateFriendlyJokeEvent
import com.ralrofen.common.event.UpdateHideFromSearchEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.ForceVerifyManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.intArray
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.profile.R
import ok.WsManager
import ok.listener.WsStatusListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ProfileFragment : BaseFragment() {

    var userId: String? = null
    var userEntity: UserEntity? = null

    private var tempSameQuestionCount = 0
    private var wishEntity: LifeWishEntity? = null
    private var mCustomizedTags: List<CustomizedHobbyEntity>? = null

    private var jumpToAlbum = 0

    private var pageFrom: String? = null

    private var isPreview = false

    //请求个人资料成功
    private var requestProfileSuccess = false

    private var listUserEntity: ListUserEntity? = null

    private fun requestProfile(requestNew: Boolean = false, photoEntity: PhotoEntity? = null) {

        // A null userId becomes the string "null" here, and that string is then used as both the
        // cache key and the request id.
        val existRequestId = userId.toString()

        if (UserManager.getInstance().user == null) {
            return
        }

        val userInfo = UserManager.getInstance().getUserInfo(existRequestId)
        if (userInfo != null) {
            userEntity = userInfo
        }

        // setData resets jumpToAlbum, so the value is saved first and restored after the cached
        // render. The later network render can then still open the album.
        val localJumpToAlbum = jumpToAlbum
        // Loading is shown only when nothing is cached or a refresh is forced. Otherwise the
        // cached profile is drawn at once and the request below refreshes it.
        if (userEntity == null || requestNew) {
            loadingView.showLoading()
        } else {
            if (isPreview && photoEntity != null) {
                updatePhotoData(photoEntity)
            }
            setData()
            //数据重载jumpToAlbum会重置
            jumpToAlbum = localJumpToAlbum
        }

        getHelpCenter()

        getVitaeInfo()

        getFunQuestion()

        // Customized tags are not requested in preview mode.
        if (!isPreview) {
            requestCustomizedTags()
        }

        //标识是否需要展示我的生活目标
        if (boolean(CommonR.bool.need_my_life_goal)) {
            this.getLifeWish()
        }

        // The cached entity, if any, is already on screen. This response replaces it only when its
        // userId still matches, so a reply for an earlier id is ignored.
        ApiService.api.getProfileInfo(existRequestId)
                .compose(RxUtil.ioMain())
                .subscribe(
                        HttpResultSubscriber(
                                this,
                                success = {
                                    loadingView.showContentView()
                                    if (it.userId == userId) {
                                        requestProfileSuccess = true
                                        userEntity = it
                                        // The fun-question and tag requests run alongside this one
                                        // and may finish first. Their results are copied onto the
                                        // new entity so they survive the replacement.
                                        userEntity?.sameQuestionCount = tempSameQuestionCount
                                        userEntity?.customizedHobbyList = mCustomizedTags
                                        if (isPreview && photoEntity != null) {
                                            updatePhotoData(photoEntity)
                                        }
                                        setData(true)
                                        UserManager.getInstance().putUserInfo(it)
                                        analysisLog()
                                        // When the viewed profile is the signed-in user's own, the
                                        // global user object is replaced as well.
                                        if (existRequestId == UserManager.getInstance().user?.userId) {
                                            UserManager.getInstance().user = it
                                        }

                                        //从Spark页进入，发送本地通知
                                        if (pageFrom == "Spark") {
                                            EventBusHelper.post(UpdateUserStateEvent(userEntity?.userId.toString(), blocked = 0))
                                        }
                                        //从Browse进入
                                        if (pageFrom == "Browse") {
                                            EventBusHelper.post(UpdateHideFromSearchEvent(userEntity?.userId.toString(), false))
                                        }
                                        //从匹配和喜欢我进入
                                        if (pageFrom == "Likes_Me" || pageFrom == "Matches") {
                                            EventBusHelper.post(UpdateUserStateEvent(userEntity?.userId.toString(), matched = true))
                                        }
                                        jumpToPhotoAlbum()
                                        if (pageFrom == "Message_Album" && it.privateAlbumStatus != 1) {
                                            ToastUtils.textToast(
                                                    R.string.not_access_album,
                                                    level = ToastUtils.TOAST_LEVEL_FAIL,
                                                    textSize = 15f,
                                                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                                            )
                                        }

                                    }
                                },
                                mApiErrorAction = {
                                    loadingView.showContentView()
                                    if (it.code == ErrorCode.ERROR_USER_HIDDEN.code) {//设置隐藏搜索
                                        // A hidden user who has also blocked me is shown and
                                        // cached as blocked, not hidden.
                                        if (listUserEntity?.isBlockedMe == true) { //被拉黑
                                            saveErrorUser(isBlockedMe = true)
                                            showHidden(1)
                                        } else {
                                            saveErrorUser(isHidden = true)
                                            showHidden(0)
                                        }
                                        analysisLog()
                                    } else if (it.code == ErrorCode.ERROR_BLOCKED_YOU.code) {//被拉黑
                                        saveErrorUser(isBlockedMe = true)
                                        showHidden(1)
                                    } else if (it.code == ErrorCode.ERROR_YOU_BLOCKED.code) {//主动拉黑
                                        saveErrorUser(isBlocked = true)
                                        setData(true)
                                    } else if (it.code == ErrorCode.ERROR_USER_IS_UNAVAILABLE.code) {
                                        showHidden(1)
                                    } else {
                                        if (userEntity == null) {
                                            loadingView.showErrorView()
                                        }
                                        ToastUtils.textToast(it.message)
                                        // Retry is offered only while photos are still loading and
                                        // some profile data exists. With no data, the full error
                                        // view above is shown instead.
                                        if (photoLoading.visibility == View.VISIBLE && userEntity != null) {
                                            photoLoadError.visible(true)
                                            photoLoadError.click {
                                                requestProfile(true)
                                            }
                                        } else {
                                            photoLoadError.visible(false)
                                        }
                                    }


                                    if (pageFrom == "Spark" && (it.code == ErrorCode.ERROR_USER_HIDDEN.code || it.code == ErrorCode.ERROR_BLOCKED_YOU.code)) {
                                        // Only the hidden and blocked-me errors notify the Spark
                                        // list. Blocked-by-me and unavailable do not.
                                        EventBusHelper.post(UpdateUserStateEvent(userEntity?.userId.toString(), blocked = 1))
                                    }

                                    if (pageFrom == "Browse" && (it.code == ErrorCode.ERROR_USER_HIDDEN.code || it.code == ErrorCode.ERROR_BLOCKED_YOU.code)) {
                                        EventBusHelper.post(UpdateHideFromSearchEvent(userEntity?.userId.toString(), true))
                                    }

                                },
                                mActionDone = {}
                        )
                )
    }

    private fun getHelpCenter() {
        if (boolean(CommonR.bool.has_help_center)) {
            ApiService.api.getUserHelpCenter(userId.toString())
                    .compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber(this, success = {
                        helpString = it.help
                        if (userAdapter.isFromRequest) {
                            userEntity?.help = helpString
                            userAdapter.notifyDataSetChanged()
                        }
                        if (it.help.isNotEmpty()) {
                            userAdapter.insertTypeByTypeBefore("17", "26")
                        }
                    }))
        }
    }

    private var helpString: String? = null

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateFriendlyJoke(event: UpdateFriendlyJokeEvent) {
        // Joke edits apply only when the displayed profile is the signed-in user's own. Both the
        // entity and the adapter's copy are updated.
        if (userEntity?.userId == UserManager.getInstance().user?.userId) {
            userEntity?.friendlyJokeCnt = event.count
            userEntity?.friendlyJoke = event.des
            userAdapter.user.apply {
                friendlyJokeCnt = event.count
                friendlyJoke = event.des
            }
            infoRecycler.post {
                userAdapter.notifyJokeSection()
            }

        }
    }

    private fun getLifeWish() {
        ApiService.api.getMyWishInfo(userId = userId.toString())
                .compose(RxUtil.ioMain())
                .subscribe(
                        HttpResultSubscriber(
                                success = {
                                    userEntity?.wishGoal = it
                                    wishEntity = it
                                    if (it.content.isNotEmpty()) {
                                        // Repeated loads must not add a second "31" row, so an
                                        // existing one is refreshed in place.
                                        val existPosition = userAdapter.data.indexOf("31")
                                        if (existPosition < 0) {
                                            userAdapter.insertTypeByTypeAfter(
                                                    "8",
                                                    "31"
                                            )
                                        } else {
                                            userAdapter.notifyItemChanged(existPosition)
                                        }
                                    }
                                },
                                mActionDone = {}
                        )
                )
    }

    private fun getVitaeInfo() {
        // The vitae section is fetched only when app_centers contains 17.
        if (intArray(CommonR.array.app_centers).contains(17)) {
            ApiService.api.getVitaeInfo(userId)
                    .compose(RxUtil.ioMain())
                    .subscribe(
                            HttpResultSubscriber(
                                    this,
                                    success = {
                                        if (it.isNotEmpty()) {
                                            // The list is cleared before filling so that a
                                            // repeated request does not duplicate entries.
                                            userAdapter.vitaeWorkList.clear()
                                            userAdapter.vitaeWorkList.addAll(it)
                                            userAdapter.insertTypeByTypeBefore("14", "22")
                                        }
                                    }
                            )
                    )

        }
    }

    private fun getFunQuestion() {
        userId?.let {
            ApiService.api.getAnsweredList(it)
                    .compose(RxUtil.ioMain())
                    .subscribe(
                            HttpResultSubscriber(
                                    this,
                                    success = { funQuestionList ->
                                        if (funQuestionList.isNotEmpty()) {
                                            // Counts the questions both users answered, meaning
                                            // entries with a non-empty userAnswerId. For example,
                                            // 5 answered questions of which 2 have a userAnswerId
                                            // gives 2.
                                            val sameQuestionCount = funQuestionList.count { entity ->
                                                !entity.userAnswerId.isNullOrEmpty()
                                            }
                                            userAdapter.user.sameQuestionCount = sameQuestionCount
                                            // Kept so that a profile response arriving later can
                                            // copy the count onto its new entity.
                                            tempSameQuestionCount = sameQuestionCount
                                            // Deferred through post so that the notify runs from
                                            // the recycler's message queue rather than inside this
                                            // callback.
                                            infoRecycler.post {
                                                userAdapter.notifyFunQuestion()
                                            }
                                        }
                                    }
                            )
                    )
        }
    }

    /**
     * 处理强制验证逻辑
     */
    private fun handleUserVerifyLogic() {
        val user = UserManager.getInstance().user
        //1：强制验证
        val isMandatoryVerification =
                user != null
                        && user.mandatoryVerificationFlag == 1
                        && ForceVerifyManager.getInstance().needForceVerifyStepCount > 0
        if (isMandatoryVerification) {
            // The verify dialog or guideline opens only from the tip dialog's callback.
            ForceVerifyManager.getInstance().showForceVerifyTipDialog(requireActivity()) {
                ForceVerifyManager.getInstance().showVerifyDialogOrGuideline(requireActivity())
            }
        }
    }

    private val wsSocketListener = object : WsStatusListener {
        override fun onOpen() {
            // After a socket reconnect, the profile is reloaded only when the page was opened from
            // Spark.
            if (pageFrom == "Spark") {
                requestProfile()
            }
        }
    }

    /**
     * 监听websocket链接状态变化
     */
    private fun initCheckWebSocketConnect() {
        // The anonymous listener holds a reference to this fragment.
        WsManager.getDefault()?.setWsStatusListener(wsSocketListener)
    }

    private fun saveErrorUser(isBlockedMe: Boolean = false, isHidden: Boolean = false, isBlocked: Boolean = false) {
        if (userEntity == null) {
            // When no profile has loaded, a placeholder is created so that the error flags can
            // still be cached. A null userId gives an empty id.
            userEntity = UserEntity(userId = userId ?: "")
        }
        if (isBlockedMe) {
            userEntity?.blockedMe = 1
        }
        if (isHidden) {
            userEntity?.hidden = 1
        }
        if (isBlocked) {
            userEntity?.blocked = 1
        }
        // The entity is non-null here because of the assignment above.
        UserManager.getInstance().putUserInfo(userEntity!!)
    }
}

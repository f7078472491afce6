package com.ralrofen.profile.fragment

import android.view.Gravity
import com.ralrofen.common.KEY_WINK
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MatchDialog
import com.ralrofen.common.dialog.WinkDialog
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.ServiceConfigManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil

class ProfileFragment : BaseFragment() {

    private var matchedExpired = false
    private var userId: String? = null
    private var userEntity: UserEntity? = null

    companion object

    private fun actionRemove() {
        CustomAlertDialog(
            requireContext(),
            content = string(R.string.remove_profile_new_tips),
            cancelText = string(R.string.label_cancel),
            confirmText = string(R.string.label_ok),
            confirmClick = {
                val userId = Integer.parseInt(userEntity?.userId ?: "0")
                ApiService.getApi()
                    .unMatchedUsers(userId)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(
                        HttpResultSubscriber(onSuccess = {}, onError = {})
                    )
            }
        ).show()
    }

    private fun actionRematch() {
        // A null user or null isGold counts as non-gold and is sent to the upgrade page instead.
        if (UserManager.getInstance().getUser()?.isGold == true) {
            ApiService.getApi()
            .rematch(userEntity?.userId.toString())
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                matchedExpired = false
                userEntity?.matchedExpired = 0
                userEntity?.liked = 1
                userAdapter.userEntity = userEntity
                loadActionButton()
                bindLikeView()
                EventBusHelper.post(UpdateUserStateEvent(userEntity?.userId.toString(), isRematch = true))
            }, onError = {}))
        } else {
            goUpgrade("PAYMENT_BANNER_INDEX_REMATCH", userEntity?.gender?:0, userEntity?.avatar.toString(),
                "User_Profile_Page_View"
            )
        }
    }

    private fun like() {
        ApiService.getApi()
            .likeUser(userEntity?.userId.toString())
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                if (it.result) {
                    userEntity?.liked = 1
                    // 1 when the like produced a match, -1 otherwise
                    var matchState = -1
                    // A like becomes a match only when this user has already liked the viewer.
                    // Otherwise matchState stays -1.
                    if (userEntity?.likedMe == 1) {
                        // MatchDialog takes a ListUserEntity, so the profile is copied by a JSON
                        // round trip. If that copy comes back null, no dialog is shown, but the
                        // match is still recorded.
                        val listEntity = JsonUtil.fromJson(JsonUtil.toJson(userEntity), ListUserEntity::class.java)
                        listEntity?.let {
                            MatchDialog(requireContext(), it, "UserProfile").show()
                        }
                        // setData runs after the match dialog is opened so the profile reflects
                        // the new match state.
                        setData()
                        AnalysisHelper.logEvent("User_profile_Matches")
                        matchState = 1
                    }
                    loadActionButton()
                    ToastUtils.textToast(
                        getString(
                            if (TypeConfig.getInstance().isFemale(userEntity?.gender ?: 0)) {
                                R.string.you_like_her
                            } else if (TypeConfig.getInstance().isMale(userEntity?.gender ?: 0)) {
                                R.string.you_like_him
                            } else {
                                R.string.you_like_them
                            }, userEntity?.username?.uppercase()
                        ),
                        toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS
                    )
                    EventBusHelper.post(
                        UpdateUserStateEvent(
                            userEntity?.userId.toString(),
                            1,
                            matchState = matchState
                        )
                    )
                    AnalysisHelper.logEvent("User_profile_Like_Successful")

                    // After a like, the rate prompt appears only under the old rule and only for
                    // users whose isGold is exactly false.
                    if (!boolean(R.bool.new_append_rate_rule)) {
                        if (UserManager.getInstance().getUser()?.isGold == false) {
                            showRateUsDialog("key_is_show_rate_like_profile")
                        }
                    }
                } else {
                    ToastUtils.textToast("liked failed", toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
                }
            }, {}))
    }

    private fun wink(verifiedPhoto: Int, verifiedIncome: Int) {
        var listUserEntity = userEntity?.let {
            JsonUtil.fromJson(JsonUtil.toJson(it), ListUserEntity::class.java)
        }
        // With no profile loaded, an empty ListUserEntity carries only the passed verification
        // flags into the re-choice check.
        if (listUserEntity == null) {
            listUserEntity = ListUserEntity()
            listUserEntity.verified = verifiedPhoto
            listUserEntity.verifiedIncome = verifiedIncome
        }
        val defaultWinkType = SharedPreferenceUtil.get(KEY_WINK, "")
        // When a re-choice is required, the dialog offers three paths: a wink type, a chat-room
        // invite or a greeting card. Otherwise the stored default wink type is sent straight away.
        if (UserHelper.userWinkReChose(listUserEntity, defaultWinkType)) {
            WinkDialog(
                requireContext(),
                listUserEntity,
                { sendWink(it) },
                childFragmentManager,
                lifecycle,
                { msg, roomId, roomName -> sendTopicMsgByHttp(msg, roomId, roomName) },
                { attachID, cardId, message ->
                    sendGreetingCardByHttp(
                        attachID,
                        cardId,
                        message
                    )
                }
            ).show()
        } else {
            sendWink(defaultWinkType)
        }
    }

    private fun sendWink(winkType: String) {
        userEntity?.let {
            ApiService.getApi().sendWink(
                it.userId,
                UserManager.getInstance().getUser()?.userId ?: "",
                null,
                winkType
            ).compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    // Setting canWink to 0 before loadActionButton makes the rebuilt buttons show
                    // the wink as used. The event then tells other screens the same.
                    userEntity?.canWink = 0
                    val serviceConfigEntity = ServiceConfigManager.getInstance().configLiveDate.value!!
                    serviceConfigEntity.curWinkCnt += 1
                    SharedPreferenceUtil.put("KEY_WINK_COUnT_TODAY", 1)
                    loadActionButton()
                    ToastUtils.textToast(
                        R.string.wink_success_tips,
                        toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS,
                        textSize = 15f,
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    )
                    EventBusHelper.post(UpdateUserStateEvent(userEntity?.userId.toString(), canWink = 0))

                    // KEY_WINK is read again after sending, and an empty value is logged as
                    // "Default Setting" = "1".
                    val appendWinkType = SharedPreferenceUtil.get(KEY_WINK, "")
                    AnalysisHelper.logEvent(
                        "User_profile_Wink_Successful",
                        mapOf(
                            "Wink Types" to appendWinkType,
                            "Default Setting" to if (appendWinkType.isEmpty()) "1" else "0"
                        )
                    )

                    // With new_append_rate_rule on, every sender sees the rate prompt after a
                    // wink. With it off, only users whose isGold is exactly false see it, so a
                    // null user gets no prompt.
                    if (boolean(R.bool.new_append_rate_rule)) {
                        showRateUsDialog("key_is_show_rate_in_wink")
                    } else {
                        if (UserManager.getInstance().getUser()?.isGold == false){
                            showRateUsDialog("key_is_show_rate_in_wink")
                        }
                    }
                }, {}, {}))
        }
    }

    private fun sendTopicMsgByHttp(msg: String, roomId: String, roomName: String) {
        userEntity?.let {
            ApiService.getApi().sendWinkForInviteChatRoom(
                it.userId,
                UserManager.getInstance().getUser()?.userId ?: "",
                msg,
                roomId = roomId,
                roomName = roomName
            ).compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    // A chat-room invite also uses up the wink for this profile.
                    userEntity?.canWink = 0
                    loadActionButton()
                    ToastUtils.textToast(
                        R.string.label_wink_sent,
                        toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS,
                        textSize = 15f,
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL,
                        fontRes = com.ralrofen.libs.R.font.hind_semibold
                    )
                }, {}, {}))
        }
    }

    private fun sendGreetingCardByHttp(attachID: String, cardId: String, message: String) {
        userEntity?.let {
            ApiService.getApi().sendGreetingCard(
                it.userId,
                attachID,
                cardId,
                message,
                string(R.string.greeting_card_engine)
            )
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {}, {}, {}))
        }
    }

    fun unblock(successFun: (() -> Unit)? = null) {
        // Nothing happens until a profile is loaded. successFun is forwarded to the unblock call
        // made after confirmation.
        userEntity?.let {
            CustomAlertDialog.getUnblockDialog(requireContext(), it.userId, this, {
                unblockFormPrivateNote(successFun)
            }).show()
        }
    }

}

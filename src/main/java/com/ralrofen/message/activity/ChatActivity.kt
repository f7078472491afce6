/*
 * Runs a chat screen that hosts a ChatFragment for one conversation. initUser builds the
 * conversation's user entity from one of two sources: a JSON string extra, or a push-payload map
 * stored under the serializable "extra" key. It then publishes that entity to
 * ChatUsersListViewModel, swaps in a fresh fragment and clears the grouped notification.
 * onNewIntent reruns the same path with the new intent. Between initView and onDestroy the
 * activity listens on EventBus for block-state and photo-choice events, and it hides the keyboard
 * when a touch lands outside the fragment's input area.
 */
package com.ralrofen.message.activity

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import androidx.activity.viewModels
import com.alibaba.android.arouter.facade.annotation.Route
import com.blankj.utilcode.util.LogUtils
import com.google.gson.JsonSyntaxException
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.event.MoreCardPhotoEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.myIsDigitsOnly
import com.ralrofen.common.notification.NotificationUtil
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.viewmodel.GreetingCardViewModel
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.isLikelyJson
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.R
import com.ralrofen.message.SurveyUserOriginManager
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.fragment.ChatFragment
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ChatUsersListViewModel
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/message/messageChat")
class ChatActivity : BaseActivity() {
    /**
     * Reading this before initUser has assigned extraUserData throws, because the backing property
     * is lateinit.
     */
    val chatUserId get() = extraUserData.userId

    private var chatFragment: ChatFragment? = null
    /**
     * The full entity parsed from the push payload's "chatUserItem". When it is non-null it is
     * published in place of extraUserData; the JSON-string path resets it to null.
     */
    private var conversationItem: ChatUsersListEntity? = null
    private lateinit var extraUserData: ChatUsersListEntity
    private val photoViewModel: GreetingCardViewModel by viewModels()
    private val chatListItemViewModel: ChatUsersListViewModel by viewModels()
    /**
     * Set from the push payload in initUser, then always overwritten from the
     * "chat_user_open_from" intent extra, which becomes "" when that extra is absent.
     */
    private var openFromPage: String = ""
    override fun getLayoutId(): Int {
        return R.layout.activity_chat
    }

    override fun initView() {
        // Registered before initUser so events are received while the chat is shown; the matching
        // unregister is in onDestroy.
        EventBusHelper.register(this)
        initUser()
    }

    /**
     * 初始化user，来源需要判断
     */
    private fun initUser() {

        // A JSON string under this key takes precedence; the push-payload map is read only when
        // this check fails.
        val userDataStr = intent?.getStringExtra("chat_user_item_data_key")
        if (userDataStr.isLikelyJson()) {
            conversationItem = null
            extraUserData = JsonUtil.fromJson(
                userDataStr,
                ChatUsersListEntity::class.java
            )
        } else {

            val intentExtras = intent?.extras?.getSerializable("extra")
            if (intentExtras is Map<*, *>) {
                val map = intentExtras as? HashMap<*, *>
                if (!map.isNullOrEmpty()) {

                    Flog.e("onReceive", map.toString())

                    var extraUserId = ""
                    var extraAvatarUrl = ""
                    var extraRoomId = ""
                    var extraUserName = ""
                    var extraNewMessageCnt = 0

                    // A parse failure leaves this null, so the view model falls back to the entity
                    // built from the payload fields below.
                    conversationItem = try {
                        JsonUtil.fromJson(
                            map["chatUserItem"].toString(),
                            ChatUsersListEntity::class.java
                        )
                    } catch (e: Exception) {
                        null
                    }

                    // A push payload without "type" closes the screen here, before the fragment is
                    // attached.
                    map["type"] as String? ?: run {
                        finish()
                        return
                    }

                    // Malformed JSON in "extra" yields a null map, and the fields keep their
                    // defaults of empty strings and a zero count.
                    val extraJsonStr = map["extra"] as String?
                    val extraMap: Map<*, *>? = try {
                        JsonUtil.fromJson(
                            extraJsonStr,
                            HashMap::class.java
                        )
                    } catch (e: JsonSyntaxException) {
                        null
                    }
                    if (!extraMap.isNullOrEmpty()) {
                        // A missing key gives the text "null" here, because toString on a null
                        // value returns "null".
                        extraUserId = extraMap["userId"].toString()
                        extraAvatarUrl = extraMap["avatarUrl"].toString()
                        extraRoomId = extraMap["roomId"].toString()
                        extraUserName = StringUtils.deleteSugar(extraMap["userName"].toString())
                        openFromPage = extraMap["chat_user_open_from"].toString()
                        val newMessageCntStr = extraMap["newMessageCnt"].toString()
                        // Only digit strings become the count, for example "12" becomes 12;
                        // anything else keeps 0.
                        if (newMessageCntStr.myIsDigitsOnly()) {
                            extraNewMessageCnt = newMessageCntStr.toInt()
                        }
                    }

                    val list = ListUserEntity(
                        userId = extraUserId,
                        username = extraUserName,
                        avatar = extraAvatarUrl,
                        roomId = extraRoomId,
                        newMessageCnt = extraNewMessageCnt,
                    )

                    // The JSON round trip turns the ListUserEntity into a ChatUsersListEntity,
                    // matching fields by their serialized names.
                    extraUserData = JsonUtil.fromJson(
                        JsonUtil.toJson(list),
                        ChatUsersListEntity::class.java
                    )

                    // This flag only drives the analytics event and changes nothing else in the
                    // setup.
                    val isOnline = intent.extras?.getBoolean("isOnline", false) == true
                    if (isOnline) AnalysisHelper.logEvent("In_App_Push_Message_Click")

                } else {
                    finish()
                    return
                }
            } else {
                finish()
                return
            }
        }

        openFromPage = intent?.extras?.getString("chat_user_open_from", "").toString()

        // A status of -1 is replaced with 1 unless the screen was opened from one of the two
        // message-list pages.
        if ((openFromPage != "Message_List" &&
                    openFromPage != "Message_unread_List")
            && extraUserData.status == -1
        ) {
            extraUserData.status = 1
        }

        chatListItemViewModel.chatUsersListItem.value = conversationItem ?: extraUserData

        // The synchronous commit means chatFragment is attached before initUser continues.
        // Allowing state loss lets the commit also run from onNewIntent after the state has been
        // saved. Each call replaces the previous fragment.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.chat_fragment, ChatFragment.newInstance(openFromPage).also {
                chatFragment = it
            })
            .commitNowAllowingStateLoss()
        // 消息checked通知
        NotificationUtil.cancelGroupNotification(extraUserData.userId)

        // The origin list is initialised only while it is still empty, so repeated opens of team
        // channels do not reload it.
        if (extraUserData.messageType == MessageTypeIdEnum.MESSAGE_TYPE_TEAM_CHANNEL.value.toString()) {
            //团队频道拉取一下渠道
            if (SurveyUserOriginManager.getInstance().surveyUserOriginList.isEmpty()) {
                SurveyUserOriginManager.getInstance().init()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The intent must be replaced before initUser runs, because initUser reads its extras from
        // getIntent.
        setIntent(intent)
        initUser()
    }

    override fun onDestroy() {
        super.onDestroy()
        hiddenInputMethod()
        EventBusHelper.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Events for other users are ignored. A value of 1 closes the screen only when it is not
        // visible; any other value restores the fragment's unblocked state.
        if (event.userId == chatUserId) {
            when (event.isBlocked) {
                1 -> {
                    //被block
                    if (!this.isVisible()) {
                        finish()
                    }
                }
                else -> {
                    //取消被block
                    chatFragment?.unBlockAction()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MoreCardPhotoEvent) {
        // A placeholder URL stores a fresh placeholder entity with position -1. Any other photo is
        // stored together with its position.
        photoViewModel.cardPhotoChoice.value =
            if (event.photoEntity.url == "photo_placeHolder") PhotoEntity(url = "photo_placeHolder")
            else event.photoEntity
        photoViewModel.choicePosition.value =
            if (event.photoEntity.url == "photo_placeHolder") -1
            else event.photoPosition
    }

    //解决点击外部键盘不收回问题
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Any exception from the hiding logic is only logged, so super.dispatchTouchEvent still
        // receives every event.
        try {
            if (isMotionMove(ev)) {
                if (needHideInput(chatFragment?.layoutInput, ev)) {
                    chatFragment?.hideBottomView()
                    // The keyboard is hidden 100 ms after the bottom view, through a handler tied
                    // to this activity's lifecycle.
                    LifecycleHandler(this).postDelayed({
                        hiddenInputMethod()
                    }, 100)
                }
            }
        } catch (e: Exception) {
            LogUtils.eTag(javaClass.name, e.message)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Returns true only for ACTION_DOWN, so the check runs once at the start of each gesture.
     */
    private fun isMotionMove(ev: MotionEvent?): Boolean {
        return ev != null && ev.action == MotionEvent.ACTION_DOWN
    }

    /**
     * The touch counts as outside when it falls beyond the view's window rectangle. For example, a
     * 1080x200 view at (0, 1500) gives true for y=1400 and false for y=1600. Edges count as
     * outside because the comparisons are strict, and a null view gives false.
     */
    private fun needHideInput(v: View?, event: MotionEvent): Boolean {
        var isHideInput = false
        if (v != null) {
            val location = intArrayOf(0, 0)
            v.getLocationInWindow(location)
            val left = location[0]
            val top = location[1]
            val bottom = top + v.height
            val right = left + v.width
            isHideInput = !(event.x > left && event.x < right && event.y > top && event.y < bottom)
        }
        return isHideInput
    }

    override fun onBackPressed() {
        // The draft is saved only while the fragment is attached, before the default back handling
        // finishes the activity.
        if (chatFragment?.isAdded == true) {
            chatFragment?.saveTextDraft()
        }
        super.onBackPressed()
    }

}

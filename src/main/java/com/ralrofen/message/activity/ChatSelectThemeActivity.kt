/*
 * Lets the user pick the chat background for one conversation, identified by the CHAT_USER_NAME_ID
 * extra. The screen is a two-column grid with a header and footer, and it shows up to three tiles:
 * the current or first built-in theme, the current or first custom theme, and an add tile. Tapping
 * a tile opens the matching theme list or starts the gallery-pick and upload path. The background
 * list comes from ChatBackgroundListManager, with a network fetch as fallback, and is pushed into
 * ChatBackgroundViewModel, whose LiveData drives the tiles. EventBus events from other theme
 * screens close this page or update the view model, and a restore action clears the theme locally
 * or on the server.
 */
package com.ralrofen.message.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CancelChatBackgroundEvent
import com.ralrofen.common.event.CustomSetNewChatBackgroundEvent
import com.ralrofen.common.event.DeleteChatBackgroundEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PremiumExpireEvent
import com.ralrofen.common.event.SetChatBackgroundEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.MasonClickableSpan
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.itemdecoration.decorations.GridLayoutDivider
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.message.ChatBackgroundListManager
import com.ralrofen.message.R
import com.ralrofen.message.adapter.theme.ChatThemeAddEntranceAdapter
import com.ralrofen.message.adapter.theme.ChatThemeCustomEntranceAdapter
import com.ralrofen.message.adapter.theme.ChatThemeOriginalAdapter
import com.ralrofen.message.adapter.theme.ChatThemeOriginalLottieProvider
import com.ralrofen.message.msgenum.MessageChatThemeType
import com.ralrofen.message.viewmodel.ChatBackgroundViewModel
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * View types returned by ChatThemeListAdapter.getItemType; as top-level constants they are visible
 * to the whole package.
 */
const val TYPE_ORIGINAL = 1
const val TYPE_CUSTOM = 2
const val TYPE_ADD_THEME = 3

const val TYPE_LOTTIE = 5000

@Route(path = "/message/messageSelectTheme")
class ChatSelectThemeActivity : BaseActivity() {

    /**
     * Read from the intent in initView and may be null, in which case the API calls receive the
     * text "null" through toString().
     */
    private var chatToUserId: String? = null
    /**
     * The tiles shown for the custom and built-in groups, chosen again on each list emission in
     * initDataObserve.
     */
    private var custom: ChatBackgroundListEntity? = null
    private var origin: ChatBackgroundListEntity? = null
    /**
     * Attach id of the background currently set for this conversation, or empty when there is
     * none; it is cleared when that theme is deleted, which changes what restoreTheme does.
     */
    private var selectedBackgroundAttachId: String = ""

    private val rvChatSearchList by bind<RecyclerView>(R.id.rvChatSearchList)
    private val chatThemeListAdapter: BaseProviderMultiAdapter<ChatBackgroundListEntity> = ChatThemeListAdapter()
    /**
     * Backing list for the adapter, rebuilt on each emission.
     */
    private val data: MutableList<ChatBackgroundListEntity> = mutableListOf()
    private val chatBackgroundViewModel: ChatBackgroundViewModel by viewModels()

    private var originList: List<ChatBackgroundListEntity> = mutableListOf()
    private var customList: List<ChatBackgroundListEntity> = mutableListOf()

    private lateinit var llHeaderView: View
    private lateinit var llFooterView: View
    private lateinit var tvSelectToUser: TextView
    private lateinit var tvRestoreToOriginal: TextView

    /**
     * Base key that initView extends with the user id, giving per-conversation SharedPreferences
     * keys for a locally stored lottie theme and for its JSON path.
     */
    private var keyChatThemeLottie = "KEY_CHAT_THEME_LOTTIE"
    private var keyChatThemeLottieJsonPath = "KEY_CHAT_THEME_LOTTIE_JsonPath"

    private val genderItemDecoration: GridLayoutDivider by lazy {
        GridLayoutDivider.Builder().setDividerThickness(10.dp2Px()).drawLREdgesDivider(true).setSideDividerThickness(15.dp2Px()).build()
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_chat_select_theme_entrance
    }

    override fun initView() {
        llHeaderView = UIHelper.inflate(this, R.layout.layout_header_chat_theme)
        llFooterView = UIHelper.inflate(this, R.layout.layout_footer_chat_theme)
        tvSelectToUser = llHeaderView.findViewById(R.id.tvSelectToUser)
        tvRestoreToOriginal = llHeaderView.findViewById(R.id.tvRestoreToOriginal)
        // Registered before any data loads, so events posted by the theme pages opened from here
        // are received; unregistered in onDestroy.
        EventBusHelper.register(this)
        initToolBar()
        initTvSelectToUser()
        chatToUserId = intent.getStringExtra("CHAT_USER_NAME_ID")
        // For user id "42" the keys become KEY_CHAT_THEME_LOTTIE42 and
        // KEY_CHAT_THEME_LOTTIE42LottieJsonPath; a null id appends the text null.
        keyChatThemeLottie += chatToUserId
        keyChatThemeLottieJsonPath = "${keyChatThemeLottie}LottieJsonPath"
        selectedBackgroundAttachId = intent.getStringExtra("CHAT_USER_NAME_BACKGROUND_ATTACH_ID").orEmpty()
        rvChatSearchList.layoutManager = GridLayoutManager(this, 2)
        chatThemeListAdapter.apply {
            // Providers are built after selectedBackgroundAttachId is read, so each gets its
            // current value; later reassignments of the field do not reach them.
            addItemProvider(ChatThemeOriginalAdapter(selectedBackgroundAttachId))
            addItemProvider(ChatThemeOriginalLottieProvider(selectedBackgroundAttachId))
            addItemProvider(ChatThemeCustomEntranceAdapter(selectedBackgroundAttachId))
            addItemProvider(ChatThemeAddEntranceAdapter(true))
            setOnItemClickListener { _, _, position ->
                val item = chatThemeListAdapter.data[position]
                // System and lottie tiles open the built-in theme list and the custom tile opens
                // the custom list, both with the conversation id and the selected id; any other
                // type is handled as the add tile.
                when (item.type) {
                    MessageChatThemeType.SYSTEM.value, MessageChatThemeType.LOTTIE.value -> {
                        go("/message/messageSelectOriginTheme", this@ChatSelectThemeActivity) {
                            withString("CHAT_USER_NAME_ID", chatToUserId)
                            withString("CHAT_USER_NAME_BACKGROUND_ATTACH_ID", selectedBackgroundAttachId)
                        }
                    }

                    MessageChatThemeType.CUSTOM.value -> {
                        go("/message/messageSelectCustomTheme", this@ChatSelectThemeActivity) {
                            withString("CHAT_USER_NAME_ID", chatToUserId)
                            withString("CHAT_USER_NAME_BACKGROUND_ATTACH_ID", selectedBackgroundAttachId)
                        }
                    }

                    else -> {
                        // With more than 7 custom themes, meaning 8 or more, a limit dialog is
                        // shown instead of the gallery; at exactly 7 one more pick is still
                        // allowed.
                        if (chatBackgroundViewModel.customTheme.size > 7) {
                            val value = string(R.string.add_theme_to_limit)
                            val btnOk = string(com.ralrofen.common.R.string.label_ok)
                            CustomAlertDialog(this@ChatSelectThemeActivity, content = value, rightText = btnOk, contentGravity = Gravity.START, rightAction = {}).show()
                        } else {
                            jumpAddPhoto()
                        }
                    }
                }
            }
            addHeaderView(llHeaderView)
            addFooterView(llFooterView)
        }
        rvChatSearchList.adapter = chatThemeListAdapter
        rvChatSearchList.addItemDecoration(genderItemDecoration)
        val chatBackgroundListEntity = ChatBackgroundListManager.getInstance().chatBackgroundListEntity
        // The cached list goes into the view model first; when the cache is empty, a fetch stores
        // the result in both the manager and the view model, and initDataObserve is called only
        // after that.
        chatBackgroundViewModel.chatBackgroundList.value = chatBackgroundListEntity
        if (chatBackgroundListEntity.isEmpty()) {
            Flog.e(":chatBackgroundListEntity: --兜底，一般不会走这里")
            ApiService.api.getChatListBackgroundList().compose(RxUtil.ioMain()).compose(withLoading()).subscribe(HttpResultSubscriber(this, { result ->
                ChatBackgroundListManager.getInstance().chatBackgroundListEntity = result.toMutableList()
                chatBackgroundViewModel.chatBackgroundList.value = result.toMutableList()
                initDataObserve()
            }, {}, {}))
        } else {
            initDataObserve()
        }
        tvRestoreToOriginal.click { restoreTheme() }
    }

    private fun initTvSelectToUser() {
        // Gold users get plain text; others get a string in which the "UPGRADE NOW" part becomes a
        // tappable span that opens the upgrade page.
        val isGold = UserManager.getInstance().user?.isGold == true
        if (isGold) {
            tvSelectToUser.text = string(R.string.select_to_gold_user)
        } else {
            val str = string(R.string.select_to_user)
            val spannableString = SpannableString(str)
            // The span range comes from searching the resource string for the literal UPGRADE NOW
            // text, so that text must appear in R.string.select_to_user.
            val startIndex = str.indexOf("UPGRADE NOW")
            val endIndex = startIndex + "UPGRADE NOW".length
            val themeColor = color(com.ralrofen.common.R.color.text_theme)
            val clickableSpan = MasonClickableSpan(themeColor, true, false) {
                goUpgrade("PAYMENT_BANNER_INDEX_CHAT_WALLPAPER")
            }
            spannableString.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            tvSelectToUser.text = spannableString
            // LinkMovementMethod lets the span receive taps, and the transparent highlight keeps
            // the pressed text from being tinted.
            tvSelectToUser.movementMethod = LinkMovementMethod.getInstance()
            tvSelectToUser.highlightColor = Color.TRANSPARENT


        }
    }


    private fun restoreTheme() {
        // A non-empty value under the per-conversation lottie key means the current theme is a
        // locally stored lottie one; it is cleared from SharedPreferences and
        // CancelChatBackgroundEvent is posted without any network call.
        val jsonContent = SharedPreferenceUtil.get(keyChatThemeLottie, "")
        val length = jsonContent.length
        if (length > 0) {
            EventBusHelper.post(CancelChatBackgroundEvent())
            SharedPreferenceUtil.put(keyChatThemeLottie, "")
            SharedPreferenceUtil.put(keyChatThemeLottieJsonPath, "")
            finish()
        } else {
            // Otherwise a server-side background is cancelled only when an attach id is selected:
            // on success the event is posted and the page closes, and a false result shows a
            // network-error toast. With no selection the page just closes.
            if (selectedBackgroundAttachId.isNotEmpty()) {
                ApiService.api.cancelChatBackground(chatToUserId.toString()).compose(RxUtil.ioMain()).compose(withLoading()).subscribe(HttpResultSubscriber(this, {
                    if (it.result) {
                        EventBusHelper.post(CancelChatBackgroundEvent())
                        finish()
                    } else {
                        ToastUtils.textToast(string(com.ralrofen.common.R.string.net_error))
                    }
                }, {}, { dismissLoading() }))
            } else {
                finish()
            }
        }
    }

    private fun initDataObserve() {
        // Runs on every emission, including the one caused by the refetch below, and rebuilds the
        // tiles each time.
        chatBackgroundViewModel.chatBackgroundList.observe(this) {
            // The view model's lists take priority, and the manager's lists are used when they are
            // empty.
            originList = chatBackgroundViewModel.originTheme
            if (originList.isEmpty()) {
                originList = ChatBackgroundListManager.getInstance().originTheme
            }
            customList = chatBackgroundViewModel.customTheme
            if (customList.isEmpty()) {
                customList = ChatBackgroundListManager.getInstance().customTheme
            }
            val mutableList = originList.toMutableList()
            // Prefers the entry matching the selected attach id, then the first system or lottie
            // entry; the custom tile falls back the same way to the first CUSTOM entry and is left
            // out when it stays null.
            origin = mutableList.find { it.attachId == selectedBackgroundAttachId } ?: (mutableList.find { it.type == MessageChatThemeType.LOTTIE.value || it.type == MessageChatThemeType.SYSTEM.value })
            custom = customList.find { it.attachId == selectedBackgroundAttachId } ?: customList.find { it.type == MessageChatThemeType.CUSTOM.value }
            // With no built-in theme the list is fetched again and set on the LiveData, which
            // re-enters this observer with the new list instead of showing tiles.
            if (origin == null) {
                ApiService.api.getChatListBackgroundList().compose(RxUtil.ioMain()).compose(withLoading()).subscribe(HttpResultSubscriber(this, { result ->
                    ChatBackgroundListManager.getInstance().chatBackgroundListEntity = result.toMutableList()
                    chatBackgroundViewModel.chatBackgroundList.value = result.toMutableList()
                }, {}, {}))
            } else {
                data.clear()
                origin?.also { data.add(it) }
                custom?.also { data.add(it) }
                // The blank entity is appended last as the add tile, so the grid holds two or
                // three items.
                data.add(ChatBackgroundListEntity())
                chatThemeListAdapter.setList(data)
            }
        }
    }


    private fun initToolBar() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        // Tapping the title scrolls the grid back to the top.
        toolbar.center(string(R.string.chat_select_theme_title), bold = false).click {
            rvChatSearchList.scrollToPosition(0)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun setChatBackgroundEvent(event: SetChatBackgroundEvent) {
        // A background was applied on another page, so this chooser closes.
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun deleteChatBackgroundEvent(event: DeleteChatBackgroundEvent) {
        // Entries without an attach id are ignored; removing the selected one clears
        // selectedBackgroundAttachId, so restoreTheme no longer calls the cancel API for it.
        if (event.themeData.attachId.isEmpty()) return
        chatBackgroundViewModel.remove(event.themeData)
        if (event.themeData.attachId == selectedBackgroundAttachId) {
            selectedBackgroundAttachId = ""
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun customSetNewChatBackgroundEvent(event: CustomSetNewChatBackgroundEvent) {
        if (event.themeData.attachId.isEmpty()) return
        // Adds the new theme at the front of the view model's list.
        chatBackgroundViewModel.addFirst(event.themeData)
    }

    //购买会员完成后刷新UI
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PaySuccessEvent) {
        initTvSelectToUser()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExpireEvent(event: PremiumExpireEvent) {
        // Only an actual expiry re-renders the header text from the current user state.
        if (event.expired) initTvSelectToUser()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }


    private fun jumpAddPhoto() {
        PermissionHelper.requestByPhoto(this) {
            // Request code 10001 is matched in onActivityResult, which reads the picked assets.
            go("/common/gallery", this@ChatSelectThemeActivity, 10001) { }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            10001 -> {
                if (resultCode == RESULT_OK) {
                    // Only the first selected asset is uploaded; a cancelled pick, a missing list
                    // or an empty list does nothing.
                    val assets = data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
                    assets?.let {
                        if (it.isNotEmpty()) {
                            uploadPhotos(it.first().path)
                        }
                    }
                }
            }

            else -> {}
        }
    }

    private fun uploadPhotos(path: String) {
        // Loading is shown here and dismissed on upload failure or an empty response; on success
        // setNewBackground is responsible for dismissing it.
        showLoading()
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        val requestBody = File(path).asRequestBody("multipart/form-data".toMediaTypeOrNull())
        // Sent as a single multipart form part named file, whose file name is IMG_ followed by the
        // current time in milliseconds.
        builder.addFormDataPart("file", "IMG_${System.currentTimeMillis()}", requestBody)
        ApiService.api.uploadFile(builder.build().parts).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(this, {
            if (it.isNotEmpty()) {
                setNewBackground(it.first())
            } else {
                dismissLoading()
                ToastUtils.textToast(string(com.ralrofen.common.R.string.net_error))
            }
        }, {
            dismissLoading()
        }))

    }

    private fun setNewBackground(photoEntity: PhotoEntity) {
        // Duplicate check by image URL against the manager's custom themes; a match shows the
        // already-exists dialog and stops before any request.
        val isExist = ChatBackgroundListManager.getInstance().customTheme.any { it.url == photoEntity.url }
        if (isExist) {
            val content = getString(R.string.chat_theme_exist)
            val btnContinue = getString(com.ralrofen.common.R.string.label_continue)
            CustomAlertDialog(this, content = content, rightText = btnContinue, rightBtnColor = com.ralrofen.common.R.color.text_theme, rightAction = {}).show()
            dismissLoading()
            return
        }
        ApiService.api.setNewChatBackground(photoEntity.attachId, chatToUserId.toString()).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(this, {
            // Result 1 means the server accepted the background. The new entity is then added to
            // the front of both the view model and the manager so the two copies stay in step, and
            // the custom theme list opens. Any other result shows the same already-exists dialog.
            if (it.result == 1) {
                val entity = ChatBackgroundListEntity().apply {
                    attachId = photoEntity.attachId
                    url = photoEntity.url
                    type = 99
                    backgroundId = it.backgroundId
                }
                chatBackgroundViewModel.addFirst(entity)
                ChatBackgroundListManager.getInstance().addFirst(entity)
                go("/message/messageSelectCustomTheme", this@ChatSelectThemeActivity) {
                    withString("CHAT_USER_NAME_ID", chatToUserId)
                    withString("CHAT_USER_NAME_BACKGROUND_ATTACH_ID", selectedBackgroundAttachId)
                }
            } else {
                val content = getString(R.string.chat_theme_exist)
                val btnContinue = getString(com.ralrofen.common.R.string.label_continue)
                CustomAlertDialog(this, content = content, rightText = btnContinue, rightBtnColor = com.ralrofen.common.R.color.text_theme, rightAction = {}).show()
            }
        }, {}, { dismissLoading() }))
    }

    private class ChatThemeListAdapter : BaseProviderMultiAdapter<ChatBackgroundListEntity>() {

        // view types handled by the registered item providers
        override fun getItemType(data: List<ChatBackgroundListEntity>, position: Int): Int {
            // Maps SYSTEM to TYPE_ORIGINAL, CUSTOM to TYPE_CUSTOM and LOTTIE to TYPE_LOTTIE; every
            // other type maps to TYPE_ADD_THEME.
            val type = data[position].type
            return if (type == MessageChatThemeType.SYSTEM.value) {
                TYPE_ORIGINAL
            } else if (type == MessageChatThemeType.CUSTOM.value) {
                TYPE_CUSTOM
            } else if (type == MessageChatThemeType.LOTTIE.value) {
                TYPE_LOTTIE
            } else {
                TYPE_ADD_THEME
            }
        }


    }

}

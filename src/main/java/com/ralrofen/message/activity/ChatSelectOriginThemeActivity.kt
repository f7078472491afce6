package com.ralrofen.message.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.common.event.CancelChatBackgroundEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.SetChatBackgroundEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.itemdecoration.decorations.GridLayoutDivider
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.ChatBackgroundListManager
import com.ralrofen.message.R
import com.ralrofen.message.adapter.theme.ChatThemeAddAdapter
import com.ralrofen.message.adapter.theme.ChatThemeCustomAdapter
import com.ralrofen.message.adapter.theme.ChatThemeOriginalAdapter
import com.ralrofen.message.adapter.theme.ChatThemeOriginalLottieProvider
import com.ralrofen.message.msgenum.MessageChatThemeType
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/message/messageSelectOriginTheme")
class ChatSelectOriginThemeActivity : BaseActivity() {

    /**
     * Display name passed in by the caller; it is read from the intent but not used anywhere else
     * in this class.
     */
    private var chatToUserName: String? = null
    private val tvSelectToUser: TextView by bind(R.id.tvSelectToUser)
    private val tvRestoreToOriginal: TextView by bind(R.id.tvRestoreToOriginal)
    private lateinit var tvSave: TextView
    private val ltBottomTip: ConstraintLayout by bind(R.id.ltBottomTip)
    private lateinit var chatThemeOriginalAdapter: ChatThemeOriginalAdapter
    private lateinit var chatThemCustomAdapter: ChatThemeCustomAdapter
    private lateinit var chatThemeOriginalLottieProvider: ChatThemeOriginalLottieProvider
    private val rvChatSearchList: RecyclerView by bind(R.id.rvChatSearchList)
    private val tvSubTitle: TextView by bind(R.id.tvSubTitle)
    private val nsvRoot: NestedScrollView by bind(R.id.nsv_root)
    private val chatThemeListAdapter = ChatThemeListAdapter()
    /**
     * Last tapped list entry; the Save button sends this entry's attachId and backgroundId to the
     * server, and nothing is sent while it is null.
     */
    private var themeData: ChatBackgroundListEntity? = null
    /**
     * Currently selected background id; it starts as the intent value and is replaced each time a
     * system theme is tapped, so it can differ from originAttachId.
     */
    private var backgroundAttachId: String = ""
    /**
     * Background id the chat had when the screen opened; it never changes, so Save is enabled only
     * while the selection differs from it.
     */
    private var originAttachId: String = ""
    private var chatToUserId: String? = null
    /**
     * Base preference key; initView appends the chat user id, so user 42 gives
     * KEY_CHAT_THEME_LOTTIE42.
     */
    private var keyChatThemeLottie: String = "KEY_CHAT_THEME_LOTTIE"
    private var keyChatThemeLottieJsonPath: String = "KEY_CHAT_THEME_LOTTIE_JsonPath"
    /**
     * Lottie attach id stored on this device for this chat, read once in initView.
     */
    private var lottieLocalAttachId: String = ""
    /**
     * Grid spacing of 12 on both axes, with no divider after the last row.
     */
    private val genderItemDecoration by lazy {
        GridLayoutDivider.Builder()
            .setHorizontalSpan(12)
            .setVerticalSpan(12)
            .setShowLastLine(false)
            .build()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_chat_select_theme
    }

    override fun initView() {
        ltBottomTip.visible(false)
        // Registration lets onEvent receive PaySuccessEvent while this screen is open.
        EventBusHelper.register(this)
        initToolBar()
        chatToUserName = intent?.getStringExtra("CHAT_USER_NAME")
        chatToUserId = intent?.getStringExtra("CHAT_USER_NAME_ID")
        keyChatThemeLottie += chatToUserId
        // Built from the already suffixed key, so user 42 gives
        // KEY_CHAT_THEME_LOTTIE42LottieJsonPath; this replaces the field's initial value.
        keyChatThemeLottieJsonPath = keyChatThemeLottie + "LottieJsonPath"
        backgroundAttachId = intent?.getStringExtra("CHAT_USER_NAME_BACKGROUND_ATTACH_ID") ?: ""
        // Same extra as the line above, kept as a fixed copy for comparison while
        // backgroundAttachId follows the selection.
        originAttachId = intent?.getStringExtra("CHAT_USER_NAME_BACKGROUND_ATTACH_ID") ?: ""
        lottieLocalAttachId = SharedPreferenceUtil.get<String>(keyChatThemeLottie, "")
        refreshUserState()
        tvSelectToUser.text = string(R.string.select_origin_theme_top_tip)
        tvSelectToUser.gone()
        tvRestoreToOriginal.visible(true)
        tvRestoreToOriginal.click {
            restoreTheme()
        }
        rvChatSearchList.layoutManager = GridLayoutManager(this, 2)
        // Each provider gets the starting selection id, and updateBackgroundId keeps all three in
        // step afterwards.
        chatThemeOriginalAdapter = ChatThemeOriginalAdapter(backgroundAttachId,true)
        chatThemeListAdapter.addItemProvider(chatThemeOriginalAdapter)
        chatThemCustomAdapter = ChatThemeCustomAdapter(backgroundAttachId,true)
        chatThemeListAdapter.addItemProvider(chatThemCustomAdapter)
        chatThemeOriginalLottieProvider = ChatThemeOriginalLottieProvider(backgroundAttachId,true)
        chatThemeListAdapter.addItemProvider(chatThemeOriginalLottieProvider)
        chatThemeListAdapter.addItemProvider(ChatThemeAddAdapter())
        // themeData is assigned on every tap, including types the when below does not handle, such
        // as custom or add items.
        chatThemeListAdapter.setOnItemClickListener { adapter, _, position ->
            val theme = adapter.data[position] as ChatBackgroundListEntity
            themeData = theme
            when (theme.type) {
                MessageChatThemeType.SYSTEM.value -> {
                    updateBackgroundId(theme.attachId)
                    // Example: the chat opened with "a1"; tapping "b2" enables Save, and tapping
                    // "a1" again disables it and greys it out.
                    if (theme.attachId != originAttachId) {
                        tvSave.isEnabled = true
                        tvSave.setTextColor(rvChatSearchList.color(com.ralrofen.libs.R.color.text_theme))
                    } else {
                        tvSave.isEnabled = false
                        tvSave.setTextColor(rvChatSearchList.color(com.ralrofen.common.R.color.color_888888))
                    }
                }
                MessageChatThemeType.LOTTIE.value -> {
                    val user = UserManager.getInstance().user
                    // Gold users apply a Lottie theme at once, with no server call, through the
                    // event. The flag tells subscribers whether this Lottie is the one already
                    // stored locally. A missing user or a non-gold user is sent to the upgrade
                    // page instead.
                    if (user != null && user.isGold) {
                        EventBusHelper.post(SetChatBackgroundEvent(theme, theme.attachId == lottieLocalAttachId))
                        this@ChatSelectOriginThemeActivity.finish()
                    } else {
                        goUpgrade("PAYMENT_BANNER_INDEX_CHAT_WALLPAPER", openFrom = "MESSAGE_CHAT_THEME")
                    }
                }
            }
        }
        rvChatSearchList.adapter = chatThemeListAdapter
        rvChatSearchList.addItemDecoration(genderItemDecoration)
        // Only system themes from the shared cache are listed; when the cache has none, the list
        // comes from the network instead.
        val localThemeList = ChatBackgroundListManager.getInstance().chatBackgroundListEntity.filter {
            it.type == MessageChatThemeType.SYSTEM.value
        }.toMutableList()
        if (localThemeList.isEmpty()) {
            showLoading()
            requestChatBackground()
        } else {
            chatThemeListAdapter.setList(localThemeList)
        }
    }

    /**
     * Every provider is told the new id, then the whole list is redrawn, because both the old and
     * the new selected cells change.
     */
    private fun updateBackgroundId(backgroundId: String) {
        backgroundAttachId = backgroundId
        chatThemeOriginalAdapter.setBackgroundAttachId(backgroundAttachId)
        chatThemCustomAdapter.setBackgroundAttachId(backgroundAttachId)
        chatThemeOriginalLottieProvider.setBackgroundAttachId(backgroundAttachId)
        chatThemeListAdapter.notifyDataSetChanged()
    }

    /**
     * Runs on the main thread after a payment, so the subtitle can switch from the upgrade prompt
     * to the plain tip.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PaySuccessEvent) {
        refreshUserState()
    }

    private fun refreshUserState() {
        // 刷新会员状态
        if (!(UserManager.getInstance().user?.isGold ?: true)) {
            tvSubTitle.buildSpannableString {
                val tip = string(R.string.tips_select_wallpaper)
                // The link covers the literal word UPGRADE in the localized text; 7 is its length,
                // so the clickable span runs from index to index + 7.
                val index = tip.indexOf("UPGRADE")
                addTextByIndex(tip, index, index + 7, false) {
                    config(
                        this@ChatSelectOriginThemeActivity.color(com.ralrofen.common.R.color.text_theme),
                        isBold = false,
                        onClick = {
                            goUpgrade("PAYMENT_BANNER_INDEX_CHAT_WALLPAPER", openFrom = "MESSAGE_CHAT_THEME")
                        }
                    )
                }
            }
        } else {
            tvSubTitle.text = string(R.string.tips_select_wallpaper_tip)
        }
    }

    /**
     * Same SYSTEM filter as the cache path; onFinal closes the loading dialog opened before this
     * call, on success and on failure alike.
     */
    private fun requestChatBackground() {
        val observable = ApiService.getApi().getChatListBackgroundList()
        observable.compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(consumer = { backgroundListEntities: List<ChatBackgroundListEntity> ->
                val localThemeList = backgroundListEntities.filter {
                    it.type == MessageChatThemeType.SYSTEM.value
                }
                chatThemeListAdapter.setList(localThemeList)
            }, onFinal = {
                dismissLoading()
            }))
    }

    private fun initToolBar() {
        val toolbar = getToolbar()
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        tvSave = toolbar.right(string(com.ralrofen.libs.R.string.label_save))
        // Save stays disabled and grey until a system theme different from originAttachId is
        // tapped.
        tvSave.isEnabled = false
        tvSave.setTextColor(tvSave.color(com.ralrofen.common.R.color.color_888888))
        // 记住原来的字体大小
        tvSave.keepOriginTextSize(textSize = 16f)
        tvSave.click {
            val user = UserManager.getInstance().user
            // A known non-gold user loses the current selection, all providers are cleared to an
            // empty id, and the upgrade page opens. A null user falls through to the save branch.
            if (user != null && !user.isGold) {
                themeData = null
                updateBackgroundId("")
                goUpgrade("PAYMENT_BANNER_INDEX_CHAT_WALLPAPER", openFrom = "MESSAGE_CHAT_THEME")
            } else {
                // Nothing happens when no item has been tapped yet. On success, the chosen theme
                // is broadcast with one argument before the screen closes, unlike the Lottie path,
                // which passes a local flag.
                themeData?.let { selectTheme ->
                    ApiService.getApi().setChatBackground(selectTheme.attachId, selectTheme.backgroundId, chatToUserId.toString())
                        .compose(RxUtil.ioMain())
                        .compose(withLoading())
                        .subscribe(HttpResultSubscriber<BooleanEntity>(this,
                            consumer = {
                                EventBusHelper.post(SetChatBackgroundEvent(selectTheme))
                                finish()
                            },
                            onFailure = {
                                ToastUtils.textToast(it.message)
                            },
                            onFinal = {
                            }
                        ))
                }
            }
        }
        toolbar.center(string(R.string.chat_select_theme_title), bold = false).let {
            // 记住原来的字体大小
            it.keepOriginTextSize(textSize = 16f)
            it.click {
                // Tapping the title scrolls the content back to the top.
                nsvRoot.scrollTo(0, 0)
            }
        }
    }

    /**
     * Three outcomes: a locally stored Lottie is cleared without a server call; otherwise a
     * non-empty selection id asks the server to cancel; otherwise the screen simply closes.
     */
    private fun restoreTheme() {
        val localLottieAttachId = SharedPreferenceUtil.get<String>(keyChatThemeLottie, "")
        if (localLottieAttachId.length > 0) {
            EventBusHelper.post(CancelChatBackgroundEvent())
            // Both preference keys are emptied, so the next initView reads an empty
            // lottieLocalAttachId.
            SharedPreferenceUtil.put(keyChatThemeLottie, "")
            SharedPreferenceUtil.put(keyChatThemeLottieJsonPath, "")
            finish()
        } else {
            // This checks the current selection, which a tap may have changed from the intent
            // value, so tapping a system theme first also leads to the server cancel call.
            if (backgroundAttachId.length > 0) {
                val observable = ApiService.getApi().cancelChatBackground(chatToUserId.toString())
                observable.compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber<BooleanEntity>(this,
                        consumer = { setNewBackgroundIntEntity ->
                            if (setNewBackgroundIntEntity.result) {
                                EventBusHelper.post(CancelChatBackgroundEvent())
                                finish()
                            } else {
                                ToastUtils.textToast(string(com.ralrofen.common.R.string.net_error))
                            }
                        },
                        onFailure = {
                            ToastUtils.textToast(it.message)
                        },
                        onFinal = {
                            dismissLoading()
                        },
                    ))
            } else {
                finish()
            }
        }
    }

    /**
     * Multi-type adapter whose registered providers draw each row, chosen by the type returned
     * from getItemType.
     */
    private class ChatThemeListAdapter : BaseProviderMultiAdapter<ChatBackgroundListEntity>() {

        /**
         * These must match the item type each registered provider declares. Any unknown theme type
         * maps to TYPE_ADD_THEME.
         */
        override fun getItemType(data: List<ChatBackgroundListEntity>, position: Int): Int {
            val theme = data[position]
            return when (theme.type) {
                MessageChatThemeType.SYSTEM.value -> TYPE_ORIGINAL
                MessageChatThemeType.CUSTOM.value -> TYPE_CUSTOM
                MessageChatThemeType.LOTTIE.value -> TYPE_LOTTIE
                else -> TYPE_ADD_THEME
            }
        }
    }

}

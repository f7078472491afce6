/*
 * Lets the user choose, upload and delete custom chat backgrounds for one chat partner, shown in a
 * grid that starts with two columns. initView reads the partner id and the current attachment id
 * from the intent and registers three item providers on ChatThemeListAdapter. It then shows the
 * cached custom list from ChatBackgroundListManager and refreshes that list from the server.
 * Tapping a photo either selects a reviewed custom theme, which enables Save, or opens the
 * gallery; the gallery result flows through onActivityResult, uploadPhotos and setNewBackground.
 * The refresh, delete and upload callbacks rebuild the list with a leading add tile when there are
 * at most 7 custom themes, then call bindSingleItemLayout to resize the grid.
 */
package com.ralrofen.message.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPUtils
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.badgeview.DisplayUtil
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.CustomSetNewChatBackgroundEvent
import com.ralrofen.common.event.DeleteChatBackgroundEvent
import com.ralrofen.common.event.SetChatBackgroundEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.router.go
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.itemdecoration.decorations.GridLayoutDivider
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.message.ChatBackgroundListManager
import com.ralrofen.message.R
import com.ralrofen.message.adapter.theme.ChatThemeAddAdapter
import com.ralrofen.message.adapter.theme.ChatThemeCustomAdapter
import com.ralrofen.message.adapter.theme.ChatThemeOriginalAdapter
import com.ralrofen.message.msgenum.MessageChatThemeType
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

@Route(path = "/message/messageSelectCustomTheme")
class ChatSelectCustomThemeActivity : BaseActivity() {

    private var chatToUserName: String? = null
    /**
     * Sent as a string with both setChatBackground and setNewChatBackground, so the chosen
     * background is applied to this partner.
     */
    private var chatToUserId: String? = null
    /**
     * Attachment id of the highlighted background. Both theme providers receive it, and a tap on
     * the same attachment id is ignored.
     */
    private var backgroundAttachId: String = ""

    private lateinit var chatThemeOriginalAdapter: ChatThemeOriginalAdapter
    private lateinit var chatThemeCustomAdapter: ChatThemeCustomAdapter

    /**
     * The entity whose photo or more button was tapped last. The delete menu action reads it, so
     * it must be set before openMoreMenu runs.
     */
    var clickThemeData: ChatBackgroundListEntity? = null
    /**
     * Set only when a reviewed custom theme is picked. Save sends nothing while it is null.
     */
    private var selectThemeData: ChatBackgroundListEntity? = null

    /**
     * Assigned in initToolBar, which initView calls before any click can reach it.
     */
    lateinit var tvSave: TextView
    private val tvSelectToUser: TextView by bind(R.id.tvSelectToUser)
    private val tvRestoreToOriginal: TextView by bind(R.id.tvRestoreToOriginal)
    private val tvBottomTip: ConstraintLayout by bind(R.id.ltBottomTip)
    private val tvSubTitle: TextView by bind(R.id.tvSubTitle)
    private val rvChatSearchList: RecyclerView by bind(R.id.rvChatSearchList)
    val chatThemeListAdapter = ChatThemeListAdapter()

    /**
     * Actions shown by openMoreMenu, filled once by initMoreList during initView.
     */
    private var morList = mutableListOf<Pair<MoreDialog.Item, () -> Unit>>()
    /**
     * The delete action first asks for confirmation. On success it disables Save, posts
     * DeleteChatBackgroundEvent, removes the entity from the manager's list and rebuilds the grid
     * from customTheme.
     */
    private val itemDeleteBackground = Pair<MoreDialog.Item, () -> Unit>(
        MoreDialog.Item(
            com.ralrofen.common.R.drawable.ic_delete,
            string(R.string.message_menu_delete_chat_theme)
        )
    ) {
        CustomAlertDialog(
            this@ChatSelectCustomThemeActivity,
            content = getString(R.string.message_delete_chat_theme),
            leftText = getString(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = getString(com.ralrofen.common.R.string.label_YES),
            leftAction = {},
            rightAction = {
                ApiService.api.deleteChatBackground(
                    clickThemeData?.attachId.toString(),
                    clickThemeData?.backgroundId.toString()
                )
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(
                        HttpResultSubscriber(this, {
                            // Save is turned off after any successful delete, so a new pick is
                            // needed before saving again.
                            if (tvSave.isEnabled) {
                                tvSave.isEnabled = false
                                tvSave.setTextColor(color(com.ralrofen.common.R.color.color_888888))
                            }
                            // Falls back to a default entity so the event is posted even when
                            // clickThemeData is null.
                            EventBusHelper.post(
                                DeleteChatBackgroundEvent(
                                    clickThemeData ?: ChatBackgroundListEntity()
                                )
                            )
                            clickThemeData?.let {
                                // The entity is removed from chatBackgroundListEntity, and the
                                // grid is then rebuilt from customTheme.
                                ChatBackgroundListManager.getInstance().chatBackgroundListEntity.remove(
                                    it
                                )
                                val datas =
                                    ChatBackgroundListManager.getInstance().customTheme.toMutableList()
                                if (datas.isEmpty()) {
                                    tvSelectToUser.text =
                                        string(R.string.select_origin_theme_top_tip_empty)
                                } else {
                                    tvSelectToUser.text =
                                        string(R.string.select_origin_theme_top_tip)
                                }
                                // The add tile is kept only while there are at most 7 custom
                                // themes. For example, 7 themes give 8 items and 8 themes give 8
                                // items with no add tile.
                                if (datas.size <= 7) {
                                    datas.add(0, ChatBackgroundListEntity())
                                }
                                chatThemeListAdapter.setList(datas)
                                //列表背景改变时，动态修改布局
                                bindSingleItemLayout()
                            }
                            CustomAlertDialog(
                                this@ChatSelectCustomThemeActivity,
                                content = getString(R.string.chat_custom_theme_delete_success),
                                rightText = getString(com.ralrofen.common.R.string.label_continue),
                                rightBtnColor = com.ralrofen.common.R.color.text_theme,
                                rightAction = {}
                            ).show()
                        }, {}, {})
                    )
            }
        ).show()
    }

    private val genderItemDecoration: GridLayoutDivider by lazy { GridLayoutDivider() }

    override fun getLayoutId(): Int {
        return R.layout.activity_chat_select_theme
    }

    /**
     * Order matters here: initToolBar creates tvSave and initMoreList fills the menu before the
     * adapter and its click handler exist. The list is first shown from the manager's cache and
     * then replaced when requestChatBackground calls back.
     */
    override fun initView() {
        tvBottomTip.visible(false)
        initToolBar()
        initMoreList()
        chatToUserName = intent.getStringExtra("CHAT_USER_NAME")
        chatToUserId = intent.getStringExtra("CHAT_USER_NAME_ID")
        // The id from the intent marks which background starts as selected in both providers.
        backgroundAttachId = intent.getStringExtra("CHAT_USER_NAME_BACKGROUND_ATTACH_ID").toString()
        tvRestoreToOriginal.visible(false)
        rvChatSearchList.layoutManager = GridLayoutManager(this, 2)
        chatThemeOriginalAdapter = ChatThemeOriginalAdapter(backgroundAttachId, true)
        chatThemeCustomAdapter = ChatThemeCustomAdapter(backgroundAttachId, true)
        chatThemeListAdapter.apply {
            addItemProvider(chatThemeOriginalAdapter)
            addItemProvider(chatThemeCustomAdapter)
            // The add provider handles the leading placeholder entity that the list rebuilds
            // insert.
            addItemProvider(ChatThemeAddAdapter(true))
            addChildClickViewIds(R.id.iv_photo, R.id.imgMore)
            // Any child click first stores the tapped entity in clickThemeData, even when it is a
            // system theme or the add tile.
            setOnItemChildClickListener { adapter, view, position ->
                val entity = adapter.data[position] as ChatBackgroundListEntity
                clickThemeData = entity
                when (view.id) {
                    R.id.iv_photo -> {
                        when (entity.type) {
                            // Taps on system themes do nothing on this screen.
                            MessageChatThemeType.SYSTEM.value -> {}
                            MessageChatThemeType.CUSTOM.value -> {
                                // Only status "1" can be picked. Any other status shows the
                                // pending dialog instead.
                                if (entity.status == "1") {
                                    // Non-gold users are sent to the upgrade page and the
                                    // selection stays unchanged.
                                    if (UserManager.getInstance().user?.isGold != true) {
                                        goUpgrade("PAYMENT_BANNER_INDEX_CHAT_WALLPAPER",
                                            openFrom = "MESSAGE_CHAT_THEME")
                                        return@setOnItemChildClickListener
                                    }
                                    // Selecting a new attachment pushes the id into both providers
                                    // and redraws the whole list so the highlight moves. It also
                                    // enables Save and gives it the theme color.
                                    if (entity.attachId != backgroundAttachId) {
                                        backgroundAttachId = entity.attachId
                                        selectThemeData = entity
                                        chatThemeOriginalAdapter.setBackgroundAttachId(backgroundAttachId)
                                        chatThemeCustomAdapter.setBackgroundAttachId(backgroundAttachId)
                                        chatThemeListAdapter.notifyDataSetChanged()
                                        tvSave.isEnabled = true
                                        tvSave.setTextColor(rvChatSearchList.color(
                                            com.ralrofen.libs.R.color.text_theme))
                                    }
                                } else {
                                    CustomAlertDialog(
                                        this@ChatSelectCustomThemeActivity,
                                        content = getString(R.string.chat_custom_theme_pending),
                                        rightText = getString(com.ralrofen.common.R.string.label_continue),
                                        rightBtnColor = com.ralrofen.common.R.color.text_theme,
                                        rightAction = {}
                                    ).show()
                                }
                            }
                            else -> {
                                // Any type other than SYSTEM or CUSTOM, such as the placeholder
                                // add tile, opens the gallery.
                                jumpAddPhoto()
                            }
                        }
                    }
                    R.id.imgMore -> {
                        openMoreMenu()
                    }
                }
            }
        }
        rvChatSearchList.adapter = chatThemeListAdapter
        rvChatSearchList.addItemDecoration(genderItemDecoration)

        // A copy is used so that inserting the placeholder does not change the manager's own list.
        val customThemeData = ChatBackgroundListManager.getInstance().customTheme.toMutableList()
        if (customThemeData.isEmpty()) {
            tvSelectToUser.text = string(R.string.select_origin_theme_top_tip_empty)
        } else {
            tvSelectToUser.text = string(R.string.select_origin_theme_top_tip)
        }
        // Same rule as the other rebuilds: the placeholder is added only when there are 7 or fewer
        // custom themes.
        if (customThemeData.size <= 7) {
            customThemeData.add(0, ChatBackgroundListEntity())
        }
        chatThemeListAdapter.setList(customThemeData)
        // The callback repeats the tip text and list rebuild with the fresh data, then adjusts the
        // layout for one or two items.
        ChatBackgroundListManager.getInstance().requestChatBackground(this) {
            //更新自定义背景
            val data = ChatBackgroundListManager.getInstance().customTheme.toMutableList()
            if (data.isEmpty()) {
                tvSelectToUser.text = string(R.string.select_origin_theme_top_tip_empty)
            } else {
                tvSelectToUser.text = string(R.string.select_origin_theme_top_tip)
            }
            if (data.size <= 7) {
                data.add(0, ChatBackgroundListEntity())
            }
            chatThemeListAdapter.setList(data)
            //列表背景改变时，动态修改布局
            bindSingleItemLayout()
        }
    }

    /**
     * 判断是否是单个条目的样式
     */
    fun bindSingleItemLayout() {
        // With more than two items the current layout manager and margins stay as they are.
        if (chatThemeListAdapter.data.size > 2) {
            return
        }
        var isSingleItem = false
        if (chatThemeListAdapter.data.size == 1) {
            isSingleItem = true
        }
        // One item gets a single column with wide side margins; two items get two columns.
        rvChatSearchList.layoutManager =
            if (isSingleItem) GridLayoutManager(this, 1)
            else GridLayoutManager(this, 2)
        val mlp = rvChatSearchList.layoutParams as ViewGroup.MarginLayoutParams
        // Each side margin is a quarter of the screen width plus 16dp. On a 1080px screen that is
        // 270px plus 16dp, which centres a tile about half the screen wide.
        val margin = if (isSingleItem) {
            (ScreenUtil.getScreenWidth() / 2) / 2 + DisplayUtil.dp2px(this, 16f)
        } else {
            DisplayUtil.dp2px(this, 16f)
        }
        // The top margin is 8dp in both cases and the bottom margin is 0.
        mlp.setMargins(margin, DisplayUtil.dp2px(this, 8f), margin, 0)
        rvChatSearchList.layoutParams = mlp
    }

    private fun initMoreList() {
        // The delete action is added once here, so every opened menu has the same item.
        morList.add(itemDeleteBackground)
    }

    /**
     * 打开更多
     */
    private fun openMoreMenu() {

        // A new dialog is built on each call from the current morList, plus a cancel button.
        val moreDialog = MoreDialog.Builder(this)
            .apply { morList.forEach { addItem(it) } }
            .cancelButton()
            .build()
        if (moreDialog.isShowing) {
            return
        } else {
            moreDialog.show()
        }
    }

    private fun initToolBar() {
        getToolbar().apply {
            left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
            // The font scale saved under FONT_USER_SET_CONFIG decides where the title goes. Above
            // 1.2 the separate subtitle view is shown; otherwise the toolbar's centre text is
            // used.
            val fontSize = SPUtils.getInstance().getFloat("FONT_USER_SET_CONFIG", 1.0f)
            if (fontSize > 1.2) {
                tvSubTitle.visible()
            } else {
                tvSubTitle.visible(false)
                center(string(R.string.my_themes_title))
            }
            // Save starts disabled and grey, and it becomes active only after a custom theme is
            // picked.
            tvSave = right(string(com.ralrofen.libs.R.string.label_save)).apply {
                isEnabled = false
                setTextColor(color(com.ralrofen.common.R.color.color_888888))
            }
            tvSave.click {
                // Save sends the selected background entity, and only once the server call
                // succeeds is the event posted and the screen closed.
                selectThemeData?.let { selectTheme ->
                    ApiService.api.setChatBackground(
                        selectTheme.attachId, selectTheme.backgroundId, chatToUserId.toString()
                    )
                        .compose(RxUtil.ioMain())
                        .compose(withLoading())
                        .subscribe(
                            HttpResultSubscriber(this@ChatSelectCustomThemeActivity, {
                                EventBusHelper.post(SetChatBackgroundEvent(selectTheme))
                                finish()
                            }, {}, {})
                        )
                }
            }
        }
    }

    /**
     * The gallery opens only after photo permission is granted. Request code 10001 is the one
     * onActivityResult checks.
     */
    private fun jumpAddPhoto() {
        PermissionHelper.requestByPhoto(this) {
            go(
                "/common/gallery",
                context = this,
                requestCode = 10001,
                param = {}
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for code 10001 is handled. Only the first selected asset is
        // uploaded, and an empty selection does nothing.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            val extras = data?.extras
            extras?.getParcelableArrayList<AssetEntity>("selected_assets")?.let {
                if (it.isNotEmpty()) {
                    uploadPhotos(it.first().path)
                }
            }
        }
    }

    private fun uploadPhotos(photos: String) {
        // The loading shown here is dismissed on empty or failed upload results, or later in
        // setNewBackground.
        showLoading()
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        val file = File(photos)
        val photoBody: RequestBody =
            file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
        // The form part is named "file", and its file name is IMG_ plus the current time in
        // milliseconds.
        builder.addFormDataPart("file", "IMG_" + System.currentTimeMillis(), photoBody)
        val parts: List<MultipartBody.Part> = builder.build().parts
        ApiService.api.uploadFile(parts)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                // Only the first returned photo is used. An empty result shows the network error
                // toast.
                if (it.isNotEmpty()) {
                    setNewBackground(it.first())
                } else {
                    dismissLoading()
                    ToastUtils.textToast(string(com.ralrofen.common.R.string.net_error))
                }
            }, {
                // The failure callback shows the error message and ends the loading state.
                ToastUtils.textToast(it.message)
                dismissLoading()
            }))
    }

    /**
     * Checks for a duplicate url locally before calling the server. Only when the server reports
     * result 1 is the new entity added first in the manager and shown.
     */
    private fun setNewBackground(photoEntity: PhotoEntity) {
        //过滤重复的背景
        var isExist = false
        val customThemeData = ChatBackgroundListManager.getInstance().customTheme
        for (theme in customThemeData) {
            // A duplicate url shows the "already exists" dialog and ends the loop. No server call
            // is made after that.
            if (theme.url == photoEntity.url) {
                CustomAlertDialog(
                    this@ChatSelectCustomThemeActivity,
                    content = getString(R.string.chat_theme_exist),
                    rightText = getString(com.ralrofen.common.R.string.label_continue),
                    rightBtnColor = com.ralrofen.common.R.color.text_theme,
                    rightAction = {}
                ).show()
                isExist = true
                break
            }
        }
        // The tip text reflects customTheme before any new entity is added.
        if (customThemeData.isEmpty()) {
            tvSelectToUser.text = string(R.string.select_origin_theme_top_tip_empty)
        } else {
            tvSelectToUser.text = string(R.string.select_origin_theme_top_tip)
        }
        if (isExist) {
            dismissLoading()
            return
        }
        ApiService.api.setNewChatBackground(photoEntity.attachId, chatToUserId.toString())
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this,
                {
                    // Any other result shows the same "already exists" dialog as the local
                    // duplicate check.
                    if (it.result == 1) {
                        //设置新背景成功
                        val newEntity = ChatBackgroundListEntity().apply {
                            attachId = photoEntity.attachId
                            url = photoEntity.url
                            // The new entity copies attachId and url from the upload result and
                            // takes backgroundId from the server response.
                            type = 99
                            backgroundId = it.backgroundId
                        }
                        // Other screens are told about the new background before the manager and
                        // grid are updated here.
                        EventBusHelper.post(CustomSetNewChatBackgroundEvent(newEntity))
                        //添加自定义背景
                        ChatBackgroundListManager.getInstance().addFirst(newEntity)
                        val newList = ChatBackgroundListManager.getInstance().customTheme.toMutableList()
                        if (newList.size <= 7) {
                            newList.add(0, ChatBackgroundListEntity())
                        }
                        chatThemeListAdapter.setList(newList)
                        //列表背景改变时，动态修改布局
                        bindSingleItemLayout()
                    } else {
                        //弹框提示
                        CustomAlertDialog(
                            this,
                            content = getString(R.string.chat_theme_exist),
                            rightText = getString(com.ralrofen.common.R.string.label_continue),
                            rightBtnColor = com.ralrofen.common.R.color.text_theme,
                            rightAction = {}
                        ).show()
                    }
                },
                {}, {
                    // On this path loading is dismissed in the third callback given to
                    // HttpResultSubscriber.
                    dismissLoading()
                }))
    }

    /**
     * 聊天主题列表多布局适配器
     */
    inner class ChatThemeListAdapter : BaseProviderMultiAdapter<ChatBackgroundListEntity>() {
        /**
         * Maps the type to a view type: SYSTEM is 1, CUSTOM is 2, and anything else, including the
         * placeholder, is 3.
         */
        override fun getItemType(data: List<ChatBackgroundListEntity>, position: Int): Int {
            return if(data[position].type == MessageChatThemeType.SYSTEM.value) {
                1
            } else if (data[position].type == MessageChatThemeType.CUSTOM.value) {
                2
            } else {
                3
            }
        }
    }

}

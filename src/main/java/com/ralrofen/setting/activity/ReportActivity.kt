/*
 * Report screen where the user picks report reasons, writes an optional description, attaches up
 * to four screenshots, can block the reported user and can attach chat history chosen on another
 * screen. initView reads the intent extras into fields, then builds the toolbar, the reason list
 * and the photo grid, and wires listeners that call checkRight to enable or disable sending
 * whenever the selection or text changes. On send, check requires at least one reason,
 * uploadPhotos compresses and uploads any real photos, and sendReport posts everything.
 * selectedAssetList uses a "photo_placeHolder" entry as the add-photo cell, so its real photo
 * count is its size minus one while that entry is present. EventBus registration in initView is
 * paired with unregistration in onDestroy so that chat selections can arrive through onEvent.
 */
package com.ralrofen.setting.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.FileUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ReportItemEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.ReportHistorySelectEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.ItemsCacheManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.setting.R
import com.ralrofen.setting.adapter.GalleryAdapter
import com.ralrofen.setting.dialog.ReportReasonsBottomSheet

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 举报页：选择举报原因、填写描述、上传截图及块用户
 */
@Route(path = "/setting/report_feedback")
class ReportActivity : BaseActivity() {

    companion object {
        const val TAG = "ReportActivity"
    }

    /**
     * Binds one report reason row. It is an inner class so that it can read isVideo and call
     * reasonAdapter and checkRight on the enclosing activity.
     */
    inner class ReportReasonAdapter
        : BaseQuickAdapter<ReportItemEntity, BaseViewHolder>(R.layout.item_report_reason) {

        override fun convert(holder: BaseViewHolder, item: ReportItemEntity) {

            val tvLabel = holder.getView<TextView>(R.id.tv_label)
            val cb = holder.getView<ImageView>(R.id.cb_check)

            // Drops a single trailing period for display only, so "Spam." is shown as "Spam". The
            // stored descr keeps the period, and it is used unchanged when the topic text is
            // joined and when "other" is matched.
            if(item.descr.isNotEmpty()){
                if(item.descr.endsWith(".")){
                    val string = item.descr.subSequence(0,item.descr.length-1)
                    tvLabel.text = string.toString()
                }else{
                    tvLabel.text = item.descr
                }
            }else{
                tvLabel.text = item.descr
            }

            // For video reports, the reason with id "15" gets " / videos" appended unless its
            // trimmed text already contains "videos". This replaces the label set above, so any
            // trailing period comes back here.
            if (isVideo && item.id == "15" && !item.descr.trim().toString().contains("videos")) {
                tvLabel.text = item.descr.trim().toString() + " / videos"
            }

            cb.isSelected = item.checked

            // Both the check icon and the whole row flip item.checked. They then rebind every row,
            // because selection state lives only on the entities, and re-evaluate the send button.
            cb.click {
                item.checked = !item.checked
                reasonAdapter.notifyDataSetChanged()
                checkRight()

            }

            holder.itemView.click {
                item.checked = !item.checked
                reasonAdapter.notifyDataSetChanged()
                checkRight()
            }
        }
    }

    /**
     * Assigned in initReportReasonsList. It must exist before checkRight runs at the end of
     * initView and before any click reaches the rows or the topic picker.
     */
    lateinit var reasonAdapter: BaseQuickAdapter<ReportItemEntity, BaseViewHolder>

    private lateinit var userId: String
    /**
     * Starts as a single space but is always overwritten in initView, with an empty string when
     * the extra is missing.
     */
    var userInfo = " "

    /**
     * 举报接口用
     */
    private var reportType = ""

    /**
     * 举报的评论的momentId
     */
    private var timeLineId = ""


    /**
     * 举报的blogId
     */
    private var blogId: String = ""

    //是否为视频
    private var isVideo = false

    /**
     * 图片附件id
     */
    private var reportAttachId = ""

    /**
     * 是否隐藏块用户的按钮
     */
    private var hideBlock = false

    /**
     * 是否展示聊天记录按钮
     */
    private var isShowChats = false

    /**
     * 会话对象id
     */
    private var companionId = ""


    //举报原因列表
    private val recyclerReason by bind<RecyclerView>(R.id.recycler_reason)
    /**
     * Read again and sorted in initReportReasonsList. The same list instance is handed to
     * ReportReasonsBottomSheet, so checks made there show up in reasonAdapter.data.
     */
    private var reasons: MutableList<ReportItemEntity> = ItemsCacheManager.getInstance().reportItems

    //添加图片列表
    private val recyclerPicture by bind<RecyclerView>(R.id.recycler_picture)

    //确认按钮
    private val btnSendReport by bind<Button>(R.id.btn_send_report)

    //输入框
    private val etTellMore by bind<EditText>(R.id.et_tell_more)

    //块用户开关
    private val sbBlock by bind<Switch>(R.id.sb_block)

    //块用户标签
    private val tvBlockLabel by bind<TextView>(R.id.tv_block_label)

    ///添加图片标题
    val tvAddPhotoTitle by bind<TextView>(R.id.add_photo_title)

    private val chats by bind<LinearLayout>(R.id.chats)

    private val number by bind<TextView>(R.id.tv_number)

    private val descTitle by bind<TextView>(R.id.tell_more_title)

    private val tvDesRequire by bind<TextView>(R.id.tvDesRequire)

    private val chooseTopic by bind<ConstraintLayout>(R.id.choose_topic)

    val tvTopic by bind<TextView>(R.id.topic)

    //导航栏右侧文字
    private var rightText: TextView? = null

    /**
     * 最上层布局
     */
    private val nsvRoot by bind<NestedScrollView>(R.id.nsv_root)

    /**
     * 导航栏中间的空白标题，点击回到顶部
     */
    private val emptyTopTitle = " ".repeat(30)

    //照片信息
    val selectedAssetList: ArrayList<AssetEntity> = arrayListOf()

    /**
     * Created in initReportPictureList. leavePageDialog reads its itemCount to tell whether any
     * real screenshot exists.
     */
    internal lateinit var galleryAdapter: GalleryAdapter

    /**
     * Limits the grid adapter and is passed to the gallery picker as "max_count". onActivityResult
     * compares against the literal 4 instead.
     */
    val maxPhotoCount = 4

    /**
     * Chat message ids delivered by ReportHistorySelectEvent. They are comma-joined into the
     * report, so an empty list is sent as an empty string rather than null.
     */
    var selectItemList: List<String> = arrayListOf()

    override fun getLayoutId(): Int {
        return R.layout.activity_report
    }

    override fun initView() {
        //注册
        EventBusHelper.register(this)
        // Missing extras become empty strings or false. sendReport later turns most empty strings
        // into null, but it sends reportAttachId and companionId unchanged.
        reportType = intent.getStringExtra("type_report") ?: ""
        timeLineId = intent.getStringExtra("moment_id") ?: ""
        blogId = intent.getStringExtra("blog_id") ?: ""
        isVideo = intent.getBooleanExtra("is_video", false)
        companionId = intent.getStringExtra("companion_id") ?: ""
        userId = intent.getStringExtra("user_id") ?: ""
        userInfo = intent.getStringExtra("user_info") ?: ""
        hideBlock = intent.getBooleanExtra("hide_block", false)
        reportAttachId = intent.getStringExtra("report_attach_id") ?: ""
        isShowChats = intent.getBooleanExtra("is_show_chats", false)

        // The count starts at 0 because the grid initially holds only the placeholder cell.
        tvAddPhotoTitle.text = string(com.ralrofen.common.R.string.screenshots_0_4, 0)
        number.text = string(com.ralrofen.common.R.string.report_select_message_number, selectItemList.size)

        // 页面展示打点
        if (isShowChats) {
            AnalysisHelper.logEvent("User_Profile_Report_View")
        }

        // initReportReasonsList must run before the checkRight call at the end of this method.
        // initReportPictureList must run before leavePageDialog or the photo picker can touch
        // galleryAdapter.
        initToolBar()
        initReportReasonsList()
        initReportPictureList()

        chats.visible(isShowChats)

        chats.click {
            go("/message/messageHistoryReport", consumer = {
                it.withString("companion_id", companionId)
                it.withString("user_info", userInfo)
            })
        }

        // The sheet edits the shared reasons and adapter. On done, the topic line shows the
        // checked descriptions joined by ", ", such as "Spam, Other", and the send state is
        // refreshed.
        chooseTopic.click {
            ReportReasonsBottomSheet(
                this,
                reasons,
                reasonAdapter,
                "Reason",
                onCancel = {},
                onDone = {
                    tvTopic.text = reasonAdapter.data.filter { it.checked }.joinToString(", ") { it.descr }
                    checkRight()
                }
            ).show()
        }

        tvBlockLabel.visible(!hideBlock)

        // Tapping the label toggles the switch, which fires the listener below exactly as a direct
        // tap would.
        tvBlockLabel.click { sbBlock.isChecked = !sbBlock.isChecked }


        sbBlock.visible(!hideBlock)

        // A confirmation appears only when switching on. Cancel sets the switch back to false,
        // which fires this listener again with false and shows no dialog. OK has no action, so the
        // switch stays on.
        sbBlock.setOnCheckedChangeListener { v, isChecked ->
            if (isChecked) {
                //打开块用户时弹出确认框
                CustomAlertDialog(
                    v.context,
                    string(com.ralrofen.common.R.string.block_user_dialog_title),
                    string(com.ralrofen.common.R.string.block_user_dialog_content),
                    leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
                    rightText = string(com.ralrofen.common.R.string.label_ok),
                    leftAction = { sbBlock.isChecked = false }
                ).show()
            }
        }

        // check only requires a reason. The rule that "other" needs a description is enforced
        // afterwards in uploadPhotos.
        btnSendReport.click {
            if (check()) {
                uploadPhotos()
            }

        }

        etTellMore.wrapperContent(
            this,
            {
                maxCount = 5000
                minCount = 0
                alwaysShow = true
                ignoreConstraints = true
            }
        ) {
            true
        }

        // Re-runs checkRight on every edit, so the "other needs a description" marker and the
        // button state follow the text live.
        etTellMore.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkRight()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        // onTouch returns false, so the EditText still receives and handles the event itself.
        etTellMore.setOnTouchListener { v, event ->
            onTouch(v, event)
        }

        checkRight()
    }

    /**
     * Derives the description title, the required marker and the send state from the checked
     * reasons. For example, {Spam} enables sending; {Other} with blank text disables it and shows
     * the marker; no reason checked disables it. "other" is matched case-insensitively against
     * descr. rightText is null-safe, so the color change is skipped when it has no value.
     */
    internal fun checkRight() {
        val checkList = reasonAdapter.data.filter { it.checked }

        val other = checkList.find { "other".equals(it.descr, true) }

        if (other != null) {
            descTitle.text = string(com.ralrofen.common.R.string.label_description_must)
            if (etTellMore.text.trim().isEmpty()) {
                tvDesRequire.visible()
            } else {
                tvDesRequire.invisible()
            }
        } else {
            descTitle.text = string(com.ralrofen.common.R.string.label_description)
            tvDesRequire.invisible()
        }
        if (checkList.isNotEmpty()) {
            if (other != null && etTellMore.text.trim().isEmpty()) {
                rightText?.setTextColor(color(this, com.ralrofen.common.R.color.text_sub_theme))
                btnSendReport.isEnabled = false
            } else {
                rightText?.setTextColor(color(this, com.ralrofen.common.R.color.text_theme))
                btnSendReport.isEnabled = true
            }
        } else {
            rightText?.setTextColor(color(this, com.ralrofen.common.R.color.text_sub_theme))
            btnSendReport.isEnabled = false
        }

    }

    /**
     * Shows a toast and blocks sending when no reason is checked.
     */
    private fun check(): Boolean {
        val checkList = reasonAdapter.data.filter { it.checked }

        if (checkList.isEmpty()) {
            ToastUtils.textToast(com.ralrofen.common.R.string.select_report_type)
            return false
        }
        return true
    }

    /**
     * Returns true, after a toast, when any checked reason is "other" (ignoring case) and the
     * description is blank. This holds even if other reasons are also checked.
     */
    private fun isOtherOnlySelectAndMoreTextEmpty(): Boolean {
        if (reasonAdapter.data.any { it.checked && "other".equals(it.descr, true) } && etTellMore.text.toString().isBlank()) {
            ToastUtils.textToast(string(com.ralrofen.common.R.string.select_more_text_blank))
            return true
        }
        return false
    }

    /**
     * Changes the passed list by removing paths whose files do not exist, skipping the
     * placeholder. It returns whether anything was removed. For example, ["photo_placeHolder",
     * "/a.jpg"] with /a.jpg missing becomes ["photo_placeHolder"] and returns true. A list holding
     * only the placeholder returns false at once.
     */
    private fun isPathsNotFound(paths: MutableList<String>): Boolean {
        if (paths.contains("photo_placeHolder") && paths.size == 1) {
            return false
        }
        val pathsNotExist = arrayListOf<String>()
        for (p in paths) {
            if (p != "photo_placeHolder") {

                if (!FileUtils.isFileExists(p)) { //判断文件是否存在
                    pathsNotExist.add(p)
                }
            }
        }
        paths.removeAll(pathsNotExist)
        return pathsNotExist.isNotEmpty()
    }


    private fun uploadPhotos() {
        if (isOtherOnlySelectAndMoreTextEmpty()) {
            return
        }
        showLoading()
        // Size above 1 means at least one real photo. With fewer than four photos the list also
        // holds the placeholder; with four it holds none, and the filter keeps all four.
        if (selectedAssetList.size > 1) {
            val compressor = CompressorPhoto()
            val filteredSelectedAssetList =
                selectedAssetList.filter { it.path != "photo_placeHolder" }

            // Uploads the compressed parts and joins the returned attachIds with commas for
            // sendReport. If the upload fails, loading is only dismissed and no report is sent.
            compressor.startByBody(this, filteredSelectedAssetList.map { it.path }) {
                ApiService.api.uploadFile(it.build().parts)
                    .compose(RxUtil.ioMain())
                    .subscribe(
                        HttpResultSubscriber(
                            this,
                            { result -> sendReport(result.joinToString(",") { photo -> photo.attachId }) },
                            { dismissLoading() }
                        )
                    )
            }
        } else {
            // With no real photos, the report goes out without attachments.
            sendReport(null)
        }

    }

    /**
     * Gathers the current form state at call time. Empty optional strings are sent as null and the
     * block switch as 1 or 0. On success, a thank-you dialog closes the screen when dismissed.
     */
    internal fun sendReport(filesStr: String? = null) {
        val checkList = reasonAdapter.data.filter { it.checked }
        val moreText = etTellMore.text.toString()
        val isBlocked = sbBlock.isChecked
        Flog.d(TAG, "sendReport！")
        // Checked reason ids are joined in list order, such as "3,15".
        val idsStr = checkList.joinToString(separator = ",", transform = { it.id })
        // Analytics are logged before the request, so they are recorded whether or not the report
        // succeeds.
        postFlurryEvent(filesStr)

        ApiService.api.reportUser(
            userId,
            idsStr,
            if (moreText.isEmpty()) null else moreText,
            if (filesStr.isNullOrEmpty()) null else filesStr,
            if (isBlocked) 1 else 0,
            if (reportType.isEmpty()) null else reportType,
            if (timeLineId.isEmpty()) null else timeLineId,
            reportAttachId,
            if (blogId.isEmpty()) null else blogId,
            selectItemList.joinToString(","),
            companionId
        )
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    onSuccess = {

                        CustomAlertDialog(
                            this,
                            string(R.string.report_title),
                            string(com.ralrofen.common.R.string.thanks_for_reporting),
                            rightText = string(R.string.label_report_continue),
                            rightColor = com.ralrofen.common.R.color.text_theme,
                            dismissCallback = { finish() }
                        ).show()
                        //如果有block用户，通知用户状态改变
                        if (isBlocked) {
                            // Broadcasts the block so other screens can update this user's state.
                            // It is posted only after the server accepted the report.
                            EventBusHelper.post(UpdateUserStateEvent(userId = userId, isBlocked = 1))
                        }
                    },
                    onErrorHandler = {},
                    onFinishedHandler = {}
                )
            )
    }

    /**
     * Logs one event each for screenshots, a description and selected chat messages, and only for
     * those that are present.
     */
    private fun postFlurryEvent(filesStr: String? = null) {
        if(!filesStr.isNullOrEmpty()){
            AnalysisHelper.logEvent("User_Profile_Screenshot_Update")
        }
        if(etTellMore.text.toString().isNotEmpty()){
            AnalysisHelper.logEvent("User_Profile_Report_Describe_Update")
        }
        if(selectItemList.isNotEmpty()){
            AnalysisHelper.logEvent("User_Profile_Report_Chat_Update")
        }
    }

    /**
     * Allows this method to use members that the compiler would otherwise reject as not visible
     * from this module.
     */
    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    private fun initReportPictureList() {
        selectedAssetList.clear()
        // The placeholder is the add-photo cell, so the list is never empty while fewer than four
        // photos are chosen.
        selectedAssetList.add(AssetEntity("photo_placeHolder"))

        galleryAdapter = GalleryAdapter(maxPhotoCount).apply {
            setNewInstance(selectedAssetList)
            setItemClick { jumpAddPhoto() }
            // After a removal, the placeholder is put back at index 0 if it was missing. For
            // example, deleting one of four photos leaves three photos plus the placeholder, so
            // the title shows 4 - 1 = 3.
            setDeleteClick { asset ->
                selectedAssetList.remove(asset)
                if (selectedAssetList.none { it.path == "photo_placeHolder" }) {
                    selectedAssetList.add(0, AssetEntity("photo_placeHolder"))
                }
                tvAddPhotoTitle.text =
                    string(com.ralrofen.common.R.string.screenshots_0_4, selectedAssetList.size - 1)
                setList(selectedAssetList)
            }
        }


        // Three columns, with 10dp spacing on both axes.
        recyclerPicture.layoutManager = GridLayoutManager(this@ReportActivity, 3)
        recyclerPicture.addGridItemDecoration(
            10.dp2Px(),
            10.dp2Px(),
            true,
            horizontal = true
        )
        recyclerPicture.adapter = galleryAdapter
    }

    private fun initReportReasonsList() {
        reasonAdapter = ReportReasonAdapter()
        // The sort compares ids as strings, so "15" sorts before "2". The sort happens in place on
        // the list the cache manager returned.
        reasons = ItemsCacheManager.getInstance().reportItems

        if (reasons.size > 1) {
            reasons.sortWith(compareBy { it.id })
        }

        reasonAdapter.setList(reasons)

        recyclerReason.layoutManager = LinearLayoutManager(this)
        recyclerReason.adapter = reasonAdapter
    }

    /**
     * 初始化导航栏
     */
    private fun initToolBar() {
        toolbar.apply {
            left(
                icon = com.ralrofen.common.R.drawable.icon_back,
                padding = Rect(16, 15, 10, 15)
            ).click {
                // The back icon and the system back button both go through leavePageDialog.
                leavePageDialog()
            }

            center(emptyTopTitle).click {
                // Tapping the blank center title scrolls the form back to the top.
                nsvRoot.scrollTo(0, 0)
            }
        }
    }

    /**
     * 判断是否已填写内容（举报原因、截图、描述、聊天记录、block），目前两种情况都直接关闭页面
     */
    private fun leavePageDialog(){
        val isShowDialog = if (reasonAdapter.data.any { it.checked }) {
            true;
        } else {
           // An itemCount of 1 or less means only the placeholder cell is shown.
           if(galleryAdapter.itemCount<=1){
               //无截图的情况
              if(etTellMore.text.trim().isNotEmpty()){
                  //更多描述有文本
                  true;
              }else if (selectItemList.isNotEmpty()){
                   //选中聊天记录
                  true;
              }else if (sbBlock.isChecked){
                  //选中block
                  true;
              }else{
                  false;
              }
           }else{
             //有截图
               true;
           }
        }
        if (isShowDialog) {
            finish()
        } else {
            finish()
        }

    }

    override fun onBackPressed() {
        // super is not called, so leaving the screen relies on leavePageDialog calling finish.
        leavePageDialog()
    }


    private fun jumpAddPhoto() {
        // Request code 10001 must match the check in onActivityResult.
        PermissionHelper.requestByPhoto(this@ReportActivity) {
            go("/common/gallery", this@ReportActivity, 10001) {
                withInt("max_count", maxPhotoCount)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")?.let {

                // An empty result keeps the current selection instead of clearing it.
                if (it.isNotEmpty()) {
                    selectedAssetList.clear()
                    selectedAssetList.addAll(it)
                    // The title is set before the placeholder is inserted, so it counts real
                    // photos only. For example, two picks give a title of 2 and a list of three
                    // entries.
                    tvAddPhotoTitle.text =
                        string(com.ralrofen.common.R.string.screenshots_0_4, selectedAssetList.size)
                    // This literal 4 matches maxPhotoCount. A full grid gets no add cell.
                    if (selectedAssetList.size < 4) {
                        //只有不满足4个时会添加出一个空空的占位符进行布局再次展示
                        selectedAssetList.add(0, AssetEntity("photo_placeHolder"))
                    }
                    galleryAdapter.setList(selectedAssetList)
                }
            }
        }
    }

    /**
     * EditText是否可以滚动
     *
     * @param editText 输入框
     * @return true:可以滚动 false：不可以
     */
    private fun canScroll(editText: EditText): Boolean {
        return editText.lineCount > editText.maxLines
    }

    /**
     * 处理滚动冲突的方法
     */
    private fun onTouch(v: View, event: MotionEvent): Boolean {
        when (v.id) {
            etTellMore.id -> {
                //处理EditText的滚动事件
                if (canScroll(etTellMore)) {
                    // While the text is longer than maxLines, the parent scroll view is kept from
                    // taking over the drag. The hold is released on ACTION_UP.
                    v.parent.requestDisallowInterceptTouchEvent(true)
                    // ACTION_MASK removes the pointer index bits, so multi-touch actions still
                    // compare correctly.
                    when (event.action and MotionEvent.ACTION_MASK) {
                        MotionEvent.ACTION_UP -> v.parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
        }
        return false
    }



    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Lets touches outside etTellMore hide the keyboard, while passing the event on as usual.
        hideInputWhenTouchOtherView(this, ev, mutableListOf(etTellMore))
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initView. Without it, the bus would keep this activity
        // alive after it is destroyed.
        EventBusHelper.unregister(this)
    }

    /**
     * Runs on the main thread because it updates a TextView. It replaces any earlier selection
     * instead of merging with it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ReportHistorySelectEvent) {

        selectItemList = event.itemSelectList
        number.text = string(com.ralrofen.common.R.string.report_select_message_number, event.itemSelectList.size)

    }
}

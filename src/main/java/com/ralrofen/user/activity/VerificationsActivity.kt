/*
 * Builds and shows the signed-in user's verification checklist and sends each row to its own
 * verification, upload or certificate screen. initView starts the profile and advanced-verify
 * requests. Their success paths end in setVerifyAction, which copies the current user into
 * userInfo, rebuilds verificationList from it, attaches the adapter and observes verifiedLiveData.
 * EventBus handlers update userInfo and UserManager's user, then rebuild the list and refresh the
 * adapter. A floating live-support button slides in and out by animating its translationX.
 */
package com.ralrofen.user.activity

import android.animation.ValueAnimator
import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.data.entity.VerificationsEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.PhoneNumberDialog
import com.ralrofen.common.event.QualitySingleEvent
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.event.UploadPhotoStatusEvent
import com.ralrofen.common.event.VerifyEmailSuccessEvent
import com.ralrofen.common.event.VerifyIdSuccessEvent
import com.ralrofen.common.event.VerifyIncomeSuccessEvent
import com.ralrofen.common.event.VerifyPhoneEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.getDp
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.VerificationAdapter
import com.ralrofen.user.service.UploadPhotoService
import com.ralrofen.user.view.UploadingPopup
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Opened through the router at this path; the EventBus handlers below stay live from initView
 * until onDestroy.
 */
@Route(path = "/user/verifications")
class VerificationsActivity : BaseActivity() {
    /**
     * Assigned in intVerifyList, so every notify call on it assumes setVerifyAction has already
     * run once.
     */
    private lateinit var mAdapter: VerificationAdapter
    /**
     * Latest map from getAdvancedVerify; it feeds the status summary and is sent as JSON to the
     * type-5 flow.
     */
    var qualitySingleMap: Map<Int, VerificationsEntity>? = null
    /**
     * Summary of the advanced-verify map, from 0 to 3, computed in getSingleVerificationsStatus
     * and used as the type-5 row's status on every rebuild.
     */
    private var qualitySingleStatus = 0
    /**
     * Created on the first upload-progress event and reused for later ones; the cancel listener
     * clears it so the next event builds a new popup.
     */
    private var uploadingPopup: UploadingPopup? = null
    /**
     * Copy of UserManager's user taken in setVerifyAction; every row status is derived from it, so
     * it must be assigned before initVerificationData runs.
     */
    private lateinit var userInfo: UserEntity
    private val rvVerify: RecyclerView by bind(this, id = R.id.rvVerify)
    /**
     * The same instance is handed to the adapter and is cleared and refilled in place, so each
     * rebuild must be followed by a notify call.
     */
    private val verificationList: MutableList<VerificationsEntity> = mutableListOf()
    private val liveSupportGroup: LinearLayout by bind(this@VerificationsActivity, R.id.llLiveSupport)
    private val tvLiveSupport: TextView by bind(this@VerificationsActivity, R.id.tvLiveSupport)
    private var floatLiveSupportVis: Boolean = true//true: collapsed off-screen, false: expanded
    private val dataLoading: DataLoadingView by bind(this,id=R.id.dataLoading)
    override fun getLayoutId(): Int {
        return R.layout.activity_verifications
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back)
            .click {
                finish()
            }
        toolbar.center(getString(com.ralrofen.common.R.string.verification_titles_tip))

        AnalysisHelper.logEvent("Verifications_Page_View")
        // Pairs with the unregister in onDestroy; without it none of the @Subscribe handlers
        // receive events.
        EventBusHelper.register(this)

        // Both requests start here. When has_quality_single is set, getProfile's success triggers
        // getSingleVerificationsStatus again, so the status request and setVerifyAction can each
        // run more than once.
        getProfile()
        getSingleVerificationsStatus()

        // Any scroll slides the live-support button back out; autoHideLiveSupport ignores the call
        // when it is already collapsed.
        rvVerify.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            autoHideLiveSupport(true)
        }
        initLiveSupport()
    }
    /**
     * Shows the button only when the new_live_support flag is on and a user is logged in,
     * otherwise hides the group.
     */
    private fun initLiveSupport() {
        if (boolean_(com.ralrofen.common.R.bool.new_live_support)&&UserManager.getInstance().isLogin) {
            liveSupportGroup.visible()
            liveSupportGroup.click {
                // While collapsed, a tap only slides the button in; the chat or the dialog needs a
                // second tap on the expanded button.
                if (floatLiveSupportVis) {
                    autoHideLiveSupport(false)
                    return@click
                }
                // A non-gold user gets the live-support dialog instead of the chat when
                // free_live_support is off and DateUtils.isTimestampWeekOld holds for their
                // expiredDate, with a missing date passed as 0.
                if (!UserManager.getInstance().user!!.isGold&&!boolean_(com.ralrofen.common.R.bool.free_live_support)&&DateUtils.isTimestampWeekOld(UserManager.getInstance().user?.expiredDate?:0)) {
                    showDialog()
                } else go("/liveChat/chatPage")
            }
        } else liveSupportGroup.gone()
    }
    /**
     * Slides the group between translationX 0 (expanded) and the offset (collapsed), and updates
     * floatLiveSupportVis when the animation starts rather than when it ends.
     */
    private fun autoHideLiveSupport(isHide: Boolean) {
        if (isHide && floatLiveSupportVis) return
        // Recomputed on each call from the measured label width, so it follows text changes.
        // Example: a 120px label with 10dp = 30px gives 150, so expanding animates 150 to 0 and
        // collapsing animates 0 to 150 over 500 ms.
        val offset = (tvLiveSupport.width+getDp(10)).toFloat()
        val range = when {
            !isHide ->Pair(offset,0f).also { floatLiveSupportVis = false }
            floatLiveSupportVis -> return
            else ->Pair(0f,offset).also { floatLiveSupportVis = true }
        }
        val animator = ValueAnimator.ofFloat(range.first, range.second)
        animator.duration = 500
        animator.addUpdateListener {
            liveSupportGroup.translationX = it.animatedValue as Float
        }
        animator.start()
    }
    private fun showDialog() {
        CustomAlertDialog.showLiveSupportDialog(this, null).show()
    }
    /**
     * Reloads the user's profile and stores it in UserManager, then continues to the
     * advanced-verify request or straight to building the list, depending on has_quality_single.
     */
    fun getProfile() {
        dataLoading.showLoading()
        // With no userId nothing is requested, and the loading view stays up.
        UserManager.getInstance().user?.userId?.let {
            ApiService.api.getProfileInfo(it).compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber<UserEntity>(null, { user ->
                    UserManager.getInstance().user = user
                    // With has_quality_single set, the content view and list are left to
                    // getSingleVerificationsStatus's success, so the type-5 status is known before
                    // the list is built.
                    if (boolean_(com.ralrofen.common.R.bool.has_quality_single)) getSingleVerificationsStatus() else {
                        dataLoading.showContentView()
                        // post defers this until after layout, so tvLiveSupport.width is measured
                        // rather than 0, and the button starts in its collapsed position.
                        liveSupportGroup.post { liveSupportGroup.translationX = (tvLiveSupport.width+getDp(10)).toFloat()}
                        setVerifyAction()
                    }
                }, {
                    // The error view's retry repeats the whole profile load.
                    dataLoading.showErrorView(onClick = {
                        getProfile()
                    })
                }, null, null))
        }
    }

    /**
     * Does nothing without a user. The order matters: the list is built before the adapter is
     * created around it, and the observer is added after mAdapter exists because it calls
     * notifyDataSetChanged.
     */
    private fun setVerifyAction() {
        if (UserManager.getInstance().user == null) {
            return
        }
        userInfo = UserManager.getInstance().user!!
        initVerificationData()
        intVerifyList()
        initVerifyStatusListener()
    }

    private fun initVerifyStatusListener() {
        // Bound to this activity's lifecycle. If the LiveData already holds a value, it is
        // delivered once the activity is active, causing one more rebuild from UserManager's
        // current user.
        UserManager.getInstance().verifiedLiveData.observe(this, Observer<Int> {
            UserManager.getInstance().user?.also {
                userInfo = it
                initVerificationData()
                mAdapter.notifyDataSetChanged()
            }
        })
    }

    /**
     * Photo verification needs at least one profile photo; otherwise the upload-photo prompt is
     * shown. The route depends on the user's hiddenVideo flag.
     */
    private val goVerifyPhoto: () -> Unit = {
        if (userInfo.photos.isNotEmpty()) {
            val map = HashMap<String, String>().apply {
                put("Verified Type", "Video")
            }
            AnalysisHelper.logEvent("Verifications_Choose_verify_type", map)
            if (UserManager.getInstance().user?.hiddenVideo() == true) {
                go("/user/verifyId")
            } else {
                go("/user/verifyIdByRecordGuide")
            }
        } else {
            showUploadMainPhotoDialog()
        }
    }

    /**
     * Type 5 has its own certificate screen; every other type is passed to the shared certificate
     * screen as the "type" extra.
     */
    private val goDownloadCertificate: (type: Int) -> Unit = { type ->
        if (type == 5) {
            go("/user/downloadQualitySingleCertificate")
        } else {
            go("/user/downloadCertificate", this) {
                withInt("type", type)
            }
        }
    }

    private val goVerifyEmail: () -> Unit = {
        go("/user/verifyEmail", this)
    }

    /**
     * Callbacks are passed positionally: photo, email, phone dialog, certificate download, income
     * (which takes a type and needs a profile photo) and the type-5 flow.
     */
    private fun intVerifyList() {
        mAdapter = VerificationAdapter(
            verificationList, goVerifyPhoto, goVerifyEmail, {
                // A successful code check marks the phone verified locally through
                // changeVerifyStatus.
                PhoneNumberDialog(this, true, onVerifyCode = { changeVerifyStatus() }).show()
            }, goDownloadCertificate, { type ->
                if (userInfo.photos.isNotEmpty()) {
                    go("/user/verifyIncome", this) {
                        withInt("Income_Verify_Type", type)
                    }
                } else {
                    showUploadMainPhotoDialog()
                }
            },{
                go("/user/verifyQualitySingle") {
                    // The type-5 screen receives the last advanced-verify map as a JSON string
                    // under key_quality_single.
                    withString("key_quality_single", JsonUtil.toJson(qualitySingleMap))
                }
            })
        rvVerify.adapter = mAdapter
    }

    /**
     * Its upload action leads to requestPermission, then to photo selection, then to onEvent,
     * which starts the upload service.
     */
    private fun showUploadMainPhotoDialog() {
        CustomAlertDialog(
            this,
            content = string(com.ralrofen.common.R.string.verify_profile_need_photo_tips),
            rightText = string(R.string.label_UPLOAD),
            leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
            rightAction = { requestPermission() },
            leftBtnColor = com.ralrofen.common.R.color.color_666666,
            rightBtnColor = com.ralrofen.common.R.color.text_theme
        ).show()
    }

    private fun requestPermission() {
        // photoType 1 is the value onEvent checks to start the upload service.
        PermissionHelper.requestByPhoto(this) {
            go("/user/selectPhoto") {
                withInt("photoType", 1)
            }
        }
    }

    /**
     * Marks the phone verified for type-6 rows and writes userInfo back to UserManager. The edits
     * to the row itself are then replaced by the rebuild, which reads phoneVerified = 1.
     */
    fun changeVerifyStatus() {
        for (item in verificationList) {
            if (item.type == 6) {
                userInfo.phoneVerified = 1
                //noinspection ConstantConditions
                UserManager.getInstance().user = userInfo
                item.status = 1
                item.title = string(R.string.mobile_number_verified)
            }
        }
        initVerificationData()
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Adds one income row of the given type whose status and title come from
     * userInfo.verifiedIncome.
     */
    private fun buildIncomeVerify(
        incomeType: Int,
        iconRes: Int,
        titleRes: Int,
        showRegisteredFlag: Boolean = false
    ) {
        val item = VerificationsEntity().apply {
            icon = drawable(iconRes)
            type = incomeType
            title = getString(titleRes)
            tip = string(com.ralrofen.common.R.string.verification_item_quick_tip)
            addRegisteredFlag = showRegisteredFlag
        }
        // Mapping: 0 gives status 0, 2 gives 2 and 3 gives 3, each with the "become" title. 1
        // gives status 1 with the certified title only when attachments exist, otherwise status 0
        // with the passed title. Any other value gives status 1.
        when (userInfo.verifiedIncome) {
            0 -> {
                item.title = getString(R.string.label_certified_millionaires_become)
                item.status = 0
            }

            1 -> {
                if (userInfo.verifiedIncomeAttach.isNotEmpty()) {
                    item.status = 1
                    item.title = string(R.string.label_certified_millionaires)
                } else {
                    item.status = 0
                }
            }

            2 -> {
                item.title = getString(R.string.label_certified_millionaires_become)
                item.status = 2
            }

            3 -> {
                item.title = getString(R.string.label_certified_millionaires_become)
                item.status = 3
            }

            else -> item.status = 1
        }
        verificationList.add(item)
    }

    /**
     * Fetches the advanced-verify map, reduces it to qualitySingleStatus, shows the content view
     * and ends in setVerifyAction.
     */
    private fun getSingleVerificationsStatus() {
        ApiService.api.getAdvancedVerify().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<Map<Int, VerificationsEntity>>(null, {
                dataLoading.showContentView()
                liveSupportGroup.post { liveSupportGroup.translationX = (tvLiveSupport.width+getDp(10)).toFloat()}
                qualitySingleMap = it
                // The checks run in order. Any entry with status 2 gives 3; otherwise any entry
                // with status 0 gives 2; otherwise exactly 4 entries gives 1; anything else,
                // including an empty map, gives 0. Example: three entries all at status 1 give 0,
                // and entries at 0 and 2 give 3.
                var result = 0
                if (it.isNotEmpty()) {
                    val hasUpload = qualitySingleMap!!.isNotEmpty() &&
                            qualitySingleMap!!.values.any { it.status == 2 }
                    val needReupload = qualitySingleMap!!.isNotEmpty() &&
                            qualitySingleMap!!.values.any { it.status == 0 }
                    result = if (hasUpload) {
                        3
                    } else if (needReupload) {
                        2
                    } else if (it.size == 4) {
                        1
                    } else {
                        0
                    }
                }
                // Once the list exists, the type-5 row is patched in place and only that position
                // is refreshed. The value is always held in qualitySingleStatus so that
                // initVerificationData reads it whenever it builds the list.
                qualitySingleStatus = result
                if (verificationList.isNotEmpty()) {
                    val singleVerify =
                        verificationList.find { list -> list.type == 5 }
                    singleVerify?.let {
                        it.status = result
                        // indexOf gives the adapter position because the header rows inserted by
                        // initVerificationData are part of the same list.
                        val position = verificationList.indexOf(singleVerify)
                        mAdapter.notifyItemChanged(position)
                    }
                } else {
                    qualitySingleStatus = result
                }
                // Rebuilds the whole list from qualitySingleStatus even after the in-place patch,
                // and creates a new adapter each time.
                setVerifyAction()
            }, {
                // The retry goes through getProfile, which reaches this request again only when
                // has_quality_single is set.
                dataLoading.showErrorView(onClick = {
                    getProfile()
                })
            }, null, null))
    }

    /**
     * Refills verificationList from userInfo and qualitySingleStatus, sorts unverified rows before
     * verified ones, and inserts the two section headers.
     */
    private fun initVerificationData() {
        verificationList.clear()
        val photoData = VerificationsEntity().apply {
            icon = drawable(com.ralrofen.common.R.drawable.verify_photo)
            type = 0
            // For verified 0 or 2, canSendVerifyPhoto == 1 overrides the status to 4. Every other
            // value is copied through unchanged.
            when {
                userInfo.verified == 2 || userInfo.verified == 0 ->
                    if (userInfo.canSendVerifyPhoto == 1) status = 4
                    else status = userInfo.verified
                userInfo.verified == 3 -> status = 3
                else -> if (userInfo.verified == 1) status = 1 else status = userInfo.verified
            }
            title = if (userInfo.verified == 1){
               string(R.string.photo_verified)
            } else {
               string(R.string.get_verify_photo)
            }
            tip = string(com.ralrofen.common.R.string.verification_item_time_tip)
        }
        verificationList.add(photoData)

        if (boolean_(com.ralrofen.common.R.bool.has_quality_single)) {
            val singleData = VerificationsEntity().apply {
                title = string(com.ralrofen.common.R.string.label_certified_single_become)
                type = 5
                status = qualitySingleStatus
                tip = string(com.ralrofen.common.R.string.verification_item_credible_tip)
            }
            verificationList.add(singleData)
        }

        // The multimillionaire row (type 3) and the income row (type 2) both need
        // app_need_verify_income on and gender_skips_income off.
        if (boolean_(com.ralrofen.common.R.bool.app_need_verify_income) && !boolean_(com.ralrofen.common.R.bool.gender_skips_income)) {
            val isVerifyMultimillionaire = userInfo.verifiedIncome == 1&&userInfo.verifiedIncomeType == 2
            val incomeVerify = VerificationsEntity().apply {
                title = if(isVerifyMultimillionaire)string(com.ralrofen.common.R.string.label_certified_multimillionaire_become)
                    else string(com.ralrofen.common.R.string.label_certified_multimillionaire_become)
                icon = drawable(com.ralrofen.common.R.drawable.icon_verify_multimillionaire)
                type = 3
                tip = string(com.ralrofen.common.R.string.verification_item_quick_tip)
                // Maps the server string to a row status: "1" gives 1, "0" gives 2 (pending,
                // matching onVerifyIncomeSuccessEvent), "2" gives 3, and anything else, including
                // null, gives 0.
                status = when (userInfo.lastMultiMillionaireStatus) {
                    "1" -> 1
                    "0" -> 2
                    "2" -> 3
                    else -> 0
                }
            }
            verificationList.add(incomeVerify)
        }

        if (boolean_(com.ralrofen.common.R.bool.app_need_verify_income)) {
            if (!boolean_(com.ralrofen.common.R.bool.gender_skips_income)) {
                buildIncomeVerify(
                    2,
                    com.ralrofen.common.R.drawable.verify_certified,
                    R.string.label_certified_millionaires_become,
                    true
                )
            } else if (boolean_(com.ralrofen.common.R.bool.gender_skips_income) && !TypeConfig.getInstance()
                    .isMale(userInfo.gender)
            ) {
                // no income entry is added in this case
            }
        }

            // The email row (type 4) is always added, with its status copied from emailVerified.
            val emailData = VerificationsEntity().apply {
                icon = drawable(com.ralrofen.common.R.drawable.verify_email)
                type = 4
                status = userInfo.emailVerified
                if (userInfo.emailVerified == 1) {
                    title = string(R.string.email_verified)
                } else {
                    title = getString(R.string.label_verify_email_down)
                }
                tip = string(com.ralrofen.common.R.string.verification_item_time_tip)
            }
            verificationList.add(emailData)

        // The phone row (type 6) appears only with need_verify_phone on, which changeVerifyStatus
        // depends on to find it.
        if (boolean_(com.ralrofen.common.R.bool.need_verify_phone)) {
            val phoneData = VerificationsEntity().apply {
                if (userInfo.phoneVerified == 1) {
                    title = string(R.string.mobile_number_verified)
                } else {
                    title = string(com.ralrofen.common.R.string.label_certifed_phone)
                }
                icon = drawable(com.ralrofen.common.R.drawable.verify_phone)
                type = 6
                status = userInfo.phoneVerified
                tip = string(com.ralrofen.common.R.string.verification_item_time_tip)
            }

            verificationList.add(phoneData)
        }

        // sortBy is stable and adds 100 to verified rows, so unverified rows come first and each
        // group stays in type order. Example: types 0, 4 and 6 with only 4 verified give keys 0,
        // 104 and 6, so the order is 0, 6, 4 and index is 2. The "not yet" header then goes at 0
        // and the "already" header at 3.
        with(verificationList) {
            if (size > 1) {
                sortBy { if (it.status == 1) it.type + 100 else it.type }
            }
            val index = indexOfFirst { it.status == 1 }
            var verifiedIndex = index
            // An index of -1 (nothing verified) or above 0 both get the "not yet" header. An index
            // of 0 means every row is verified, so only the "already" header is added.
            if (index != 0) {
                verifiedIndex = index + 1
                add(0,VerificationsEntity(string(R.string.label_verify_still_not), null, 0, -1))
            }
            if (index > -1) {
                //已认证
                add(verifiedIndex,VerificationsEntity(string(R.string.label_verify_already), null, 0, -1))
            }
        }
    }

    /**
     * Changes userInfo only while a type-4 row exists. The title set here is replaced by the
     * rebuild, which reads emailVerified = 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVerifyEmailSuccessEvent(event: VerifyEmailSuccessEvent) {
        for (item in verificationList) {
            if (item.type == 4) {
                userInfo.emailVerified = 1
                //noinspection ConstantConditions
                UserManager.getInstance().user = userInfo
                item.status = 1
                item.title = string(R.string.label_verify_email_address)
            }
        }
        initVerificationData()
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Sets verified to 2 and clears canSendVerifyPhoto, so the rebuilt photo row gets status 2
     * instead of 4.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVerifyIdSuccessEvent(event: VerifyIdSuccessEvent) {
        for (item in verificationList) {
            if (item.type == 0) {
                userInfo.verified = 2
                userInfo.canSendVerifyPhoto = 0
                //noinspection ConstantConditions
                UserManager.getInstance().user = userInfo
                item.status = 2
            }
        }
        initVerificationData()
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Only rows whose type equals event.type are handled. Types 1 and 2 set verifiedIncome to 2,
     * which gives buildIncomeVerify status 2. Type 3 stores "0", which the rebuild maps to status
     * 2.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVerifyIncomeSuccessEvent(event: VerifyIncomeSuccessEvent) {
        for (item in verificationList) {
            if (event.type == item.type) {
                when (item.type) {
                    1, 2 -> {
                        userInfo.verifiedIncome = 2
                        //noinspection ConstantConditions
                        UserManager.getInstance().user = userInfo
                        item.status = 2
                    }
                    3 -> {
                        userInfo.verifyIngMultiMillionaire = 1
                        userInfo.lastMultiMillionaireStatus = "0"
                        //noinspection ConstantConditions
                        UserManager.getInstance().user = userInfo
                        item.status = 2
                    }
                }
            }
        }
        initVerificationData()
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Reacts only to selections made with photoType 1 from requestPermission. The open_from value
     * is what onUploadPhotoStatusEvent filters on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectedMutablePhotoEvent) {
        if (event.photoType == 1) {
            startService(Intent(this, UploadPhotoService::class.java).apply {
                putExtra("photoList", Gson().toJson(event.photos))
                putExtra("type", 1)
                putExtra("open_from", "Verifications")
                putExtra("statePopup", false)
            })
        }
    }

    /**
     * Ignores progress from uploads started elsewhere and shows currentIndex out of totalNum on
     * the shared popup.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadPhotoStatusEvent(event: UploadPhotoStatusEvent) {
        if (event.openFrom == "Verifications") {
            if (uploadingPopup == null) {
                uploadingPopup = UploadingPopup(this)
            }
            uploadingPopup?.setFailed(event.isFailed, event.needShowErrorPopup)
            uploadingPopup?.setOnCancelListener(object : UploadingPopup.CancelListener {
                override fun onCancel() {
                    uploadingPopup = null
                }
            })
            uploadingPopup?.show(event.currentIndex, event.totalNum)
        }
    }

    /**
     * Reloading the profile picks up the new phone state and rebuilds the list through
     * setVerifyAction.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVerifyPhoneEvent(event: VerifyPhoneEvent) {
        getProfile()
    }

    /**
     * Refetches the type-5 status, which is patched into the row and then fully rebuilt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onQualitySingleEvent(event: QualitySingleEvent) {
        getSingleVerificationsStatus()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the handlers registered in initView so that events stop reaching a destroyed
        // activity.
        EventBusHelper.unregister(this)
    }
}

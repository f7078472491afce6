/*
 * Builds and submits a new companion event form. The user picks a type, title, description, start
 * and end times, region, group size, cover and up to three photos, and the post button is enabled
 * only while setRightState finds every required field filled. initView wires all the parts in
 * order, and each input's listener calls setRightState again so the button follows the form.
 * Posting goes through postPhotos when any photo is picked, which uploads the files in one
 * multipart request and hands the returned ids to postCompanion; otherwise it goes straight to
 * postCompanion. A hidden profile must first be unhidden through unHideProfile, and crop results
 * arrive over EventBus between initView and onDestroy.
 */
package com.ralrofen.moment.ui.companion

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.CityEntity
import com.ralrofen.common.data.entity.CompanionTypeEntity
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.db.LocationDao
import com.ralrofen.common.db.LocationDatabase
import com.ralrofen.common.dialog.ChooseRegionDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.ClipPhotoEvent
import com.ralrofen.common.event.CompanionPostEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.CompanionTypeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.request.RequestProgressBody
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.widget.preview.AddPicturePreviewDialog
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.itemdecoration.decorations.GridLayoutDivider
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.moment.R
import com.ralrofen.moment.widget.CompanionDatePicker
import com.ralrofen.common.R as CR

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import unnamed.DebugInit

import kotlin.coroutines.EmptyCoroutineContext

/**
 * Registered with ARouter under this path, so other screens open it by route rather than by class.
 */
@Route(path = "/moment/addCompanion")
class CompanionAddActivity : BaseActivity() {
    /**
     * Holds the most recent preview dialog from showPreviewDialog; each tap on a photo replaces
     * it.
     */
    internal var previewDialog: AddPicturePreviewDialog? = null

    /**
     * The toolbar post button. It is null until initView creates it, so setRightState uses safe
     * calls and does nothing before then.
     */
    private var rightText: TextView? = null

    private lateinit var userInfo: UserEntity
    private lateinit var locationDao: LocationDao
    private lateinit var maxDate: Date
    private lateinit var minDate: Date
    /**
     * Null until a start is picked. setRightState and showBackDialog treat null as not set, and
     * the start picker callback may also fill endDateTime.
     */
    private var startDateTime: Date? = null
    private var endDateTime: Date? = null
    /**
     * Type chosen in CompanionBottomTypeDialog, or null after its clear callback; its id is sent
     * as the type parameter.
     */
    var companionType: CompanionTypeEntity?=null
    private val etCompanionType: TextView by bind(R.id.edit_type)
    private val etTitle: EditText by bind(R.id.et_title)
    private val startHint: TextView by bind(R.id.startDateHint)
    private val startResult: ConstraintLayout by bind(R.id.startResult)
    private val endHint: TextView by bind(R.id.endDateHint)
    private val endResult: ConstraintLayout by bind(R.id.endResult)
    private val startContainer: LinearLayout by bind(R.id.startContainer)
    private val endContainer: LinearLayout by bind(R.id.endContainer)
    private val startDate: TextView by bind(R.id.startDate)
    private val startTime: TextView by bind(R.id.startTime)
    private val endDate: TextView by bind(R.id.endDate)
    private val endTime: TextView by bind(R.id.endTime)
    private val photoRecycler: RecyclerView by bind(R.id.photos_recycle)
    private val photoCount: TextView by bind(R.id.photoCount)
    private val sizeContainer: LinearLayout by bind(R.id.size_content)
    internal val sizeTv: TextView by bind(R.id.edit_size)

    private val countryTv: TextView by bind(R.id.countryTv)
    private val stateTv: TextView by bind(R.id.stateTv)
    private val cityTv: TextView by bind(R.id.cityTv)
    internal val stateLayout: LinearLayout by bind(R.id.state_ll)
    internal val cityLayout: LinearLayout by bind(R.id.city_ll)
    private val etLocationDetail: EditText by bind(R.id.location_detail)
    private val etContent: EditText by bind(R.id.et_content)
    private val scrollView: ScrollView by bind(R.id.scrollView)
    private val startDateTip: TextView by bind(R.id.startDateTip)
    private val endDateTip: TextView by bind(R.id.endDateTip)
    private val ivSortArrow: ThemeImageView by bind(R.id.arrow)
    private val llContent: ThemeImageView by bind(R.id.ll_content)
    private val coverRecycle: RecyclerView by bind(R.id.cover_recycle)
    private lateinit var companionCoverAdapter: CompanionCoverAdapter
    private val checkBox: Switch by bind(R.id.checkbox)
    //1 when anyone can attend, otherwise 0
    private var anyoneCanAttend = 1
    /**
     * Wraps the anyone-can-attend switch, which is only made visible when isNewFunEvent is true,
     * the same condition under which anyoneCanAttend is sent.
     */
    private val groupCanAttend: Group by bind(R.id.group_switch_can_attend)

    /**
     * A title of thirty spaces; the toolbar's center view only serves as a tap target that scrolls
     * the form back to the top.
     */
    private val emptyTopTitle = buildString {
        (0..29).forEach { _ ->
            append(" ")
        }
    }

    /**
     * Copied from CompanionTypeManager in initTypeEntity, minus a trailing entry with id 100; this
     * is the list the type dialog offers.
     */
    var companionTypeList = mutableListOf<CompanionTypeEntity>()
    /**
     * Invite size code from CompanionEventSizeDialog, starting at 2. It is sent as inviteType and
     * must be above 0 for posting.
     */
    var inviteSizeType = 2

    /**
     * Key of the selected cover, or 0 for none; showBackDialog treats 0 as untouched.
     */
    private var coverKey: Long = 0

    /**
     * Working copy of the region, seeded from the profile in initLocation and edited in place by
     * ChooseRegionDialog and getCityList.
     */
    var location = LocationEntity()

    override fun getLayoutId() = R.layout.activity_companion_add

    override fun initView() {
        // With a user font scale of 1.25 or more, the six date and time labels are set to 10
        // (TextView.setTextSize takes sp).
        if (UserManager.getInstance().userSetFontScale >= 1.25f) {
            startDate.textSize = 10F
            startDateTip.textSize = 10F
            startTime.textSize = 10F
            endDateTip.textSize = 10F
            endDate.textSize = 10F
            endTime.textSize = 10F
        }

        // Falls back to an empty UserEntity when no user is stored, so the lateinit field is
        // always set before initLocation reads it.
        userInfo = UserManager.getInstance().user ?: UserEntity()

        // The back icon goes through the same discard check as the system back button.
        toolbar.left(CR.drawable.icon_back).click {
            showBackDialog()
        }
        toolbar.center(emptyTopTitle).click {
            scrollView.scrollTo(0, 0)
        }
        // Created before setRightState first runs at the end of initView, so the button starts in
        // its disabled color until the form is complete.
        rightText = toolbar.right(string(CR.string.post_upper))?.apply {
            click {
                AnalysisHelper.logEvent(
                    "Events_Button_Click",
                    mapOf(
                        "Button_Name" to "Add_Form_Post"
                    )
                )
                // A hidden profile must be unhidden first. The dialog's left action calls
                // unHideProfile and, only on success, makes the same post choice as below.
                if(UserManager.getInstance().user!!.isMyProfileHidden){
                    CustomAlertDialog(
                        context = this@CompanionAddActivity,
                        descrText = string(CR.string.hide_profile_tips),
                        leftText = string(CR.string.unhide),
                        leftTextColor = CR.color.color_666666,
                        rightText = string(CR.string.label_cancel),
                        leftCall = {
                            unHideProfile {
                                // selectedAssetList holds a placeholder whenever fewer than three
                                // photos are picked, so a size above 1 means at least one real
                                // photo; e.g. [placeholder, a] has size 2 and goes through
                                // postPhotos.
                                if (selectedAssetList.size > 1) postPhotos() else postCompanion()
                            }
                        }
                    ).show()
                }else if(selectedAssetList.size > 1) {
                    postPhotos()
                }
                else {
                    postCompanion()
                }
            }
        }

        // Set before any region change, since updateStateVisible queries it.
        locationDao = LocationDatabase.getInstance().locationDao()

        // initDate runs first so minDate and maxDate exist before any picker opens.
        // initPhotosRecycle creates photoAdapter, which updateRecyclerView and the gallery result
        // depend on.
        initDate()
        initInput()
        initTypeEntity()
        initSize()
        initCoverRecyclerView()
        initLocation()
        initPhotosRecycle()

        // The switch maps to 1 or 0 in anyoneCanAttend, which postCompanion only sends when
        // isNewFunEvent is on.
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            anyoneCanAttend = if(isChecked) 1 else 0
        }
        setRightState()
        registerKeyBoard()

        if (isNewFunEvent) groupCanAttend.visible()
        AnalysisHelper.logEvent("Create_Events_Page_View")
        // Registered last and unregistered in onDestroy; onPhotoCropEvent receives crop results
        // through it.
        EventBusHelper.register(this)
    }

    /**
     * Turns off profile hiding by setting one privacy field to 0: hidden_gender when hiddenGender
     * is above 0, otherwise hidden_all. rightFun runs only on a successful response. On failure
     * the error message is shown as a toast and nothing is posted.
     */
    internal fun unHideProfile(rightFun: () -> Unit){
        val user = UserManager.getInstance().user!!
        val gender = user.hiddenGender
        val field = if(gender > 0) "hidden_gender" else "hidden_all"

        ApiService.api.setProfilePrivacy(field,0)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this,
                {
                    rightFun()
                },
                {
                    ToastUtils.textToast(it.message)
                }))
    }

    /**
     * Ten-dp gap between cover tiles, created once on first use.
     */
    private val albumItemDecoration by lazy { GridLayoutDivider(10.dp2Px()) }
    private fun initCoverRecyclerView(){
        // The adapter receives the current coverKey so it can mark the selected cover; setKey
        // keeps it in step after each tap.
        companionCoverAdapter = CompanionCoverAdapter(coverKey)
        companionCoverAdapter.setList(TypeConfig.getInstance().getTypeCompanionCover().data)
        coverRecycle.addItemDecoration(albumItemDecoration)
        coverRecycle.adapter = companionCoverAdapter
        coverRecycle.isNestedScrollingEnabled = false
        coverRecycle.layoutManager = GridLayoutManager(this,2)
        // Tapping a cover selects it, and tapping the selected cover again clears the choice; e.g.
        // with key 3 selected, tapping key 3 gives 0 and tapping key 5 gives 5.
        companionCoverAdapter.setOnItemClickListener { _, _, position ->
            coverKey =  if(coverKey != companionCoverAdapter.getItem(position).key){
                companionCoverAdapter.getItem(position).key
            } else{
                0L
            }
            companionCoverAdapter.setKey(coverKey)
        }
    }

    private fun initDate() {
        // Earliest selectable time is January 1 of the current year at hour 0. Minutes, seconds
        // and millis keep the current clock values.
        val minCalendar = Calendar.getInstance().apply {
            set(Calendar.MONTH, Calendar.JANUARY)
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
        }
        minDate = minCalendar.time

        // Latest selectable time is December 31 of next year at hour 23, with minutes and seconds
        // from now. With isNewFunEvent, the picker callbacks later move both bounds.
        val maxCalendar = Calendar.getInstance().apply {
            add(Calendar.YEAR, 1)
            set(Calendar.MONTH, Calendar.DECEMBER)
            set(Calendar.DAY_OF_MONTH, 31)
            set(Calendar.HOUR_OF_DAY, 23)
        }
        maxDate = maxCalendar.time

        startContainer.click { showDateDialog(true) }
        endContainer.click { showDateDialog(false) }
        // Shows both hint views on first run, since both times are still null.
        updateDateTime()
    }

    private fun initInput() {
        // Title and description changes recheck the post button through setRightState; the
        // location detail field has no such hook because it is not required.
        etTitle.wrapperContent(
            this,
            { true },
            textChanged = {
                setRightState()
                true
            }
        )

        etLocationDetail.wrapperContent(this, { true })

        etContent.wrapperContent(
            this,
            { true },
            textChanged = {
                setRightState()
                true
            }
        )
        // When the description has more lines than maxLines, the parent chain is asked not to
        // intercept the touch, so dragging scrolls the text instead of the page. The lock is
        // released on ACTION_UP, and returning false leaves normal EditText handling in place.
        etContent.setOnTouchListener { v, event ->
            if (v.getId() === R.id.et_content) {
                if (editTextCanVerticalScroll(etContent)) {
                    v.parent.requestDisallowInterceptTouchEvent(true)
                    if (event.action === MotionEvent.ACTION_UP) {
                        v.parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
            false
        }
    }

    /**
     * True only once the text runs past maxLines, the only case in which the field has its own
     * content to scroll.
     */
    private fun editTextCanVerticalScroll(editText: EditText): Boolean {
        return editText.lineCount > editText.maxLines
    }

    /**
     * Feature switch read once from a boolean resource. It shows the anyone-can-attend switch and
     * turns on the two-week span rules in showDateDialog.
     */
    private val isNewFunEvent by lazy {
        boolean_(CR.bool.fun_event_logic_optimization)
    }
    //2 weeks
    private val maxSpanTime = 1209600000

    /**
     * Copies each field from the profile location instead of sharing the object, so region edits
     * here don't alter userInfo. State and city rows start hidden when the profile has none.
     */
    private fun initLocation() {
        location.countAbbr = userInfo.location.countAbbr
        location.country = userInfo.location.country
        location.countryId = userInfo.location.countryId
        location.state = userInfo.location.state
        location.stateId = userInfo.location.stateId
        location.stateAbbr = userInfo.location.stateAbbr
        location.city = userInfo.location.city
        location.cityId = userInfo.location.cityId
        updateLocationText()

        // Dialog types 0, 1 and 2 edit country, state and city, and showLocationDialog reacts
        // differently to each.
        findViewById<LinearLayout>(R.id.country_ll).click { showLocationDialog(0) }
        stateLayout.click { showLocationDialog(1) }
        cityLayout.click { showLocationDialog(2) }
        if (location.state.isEmpty()) {
            stateLayout.gone()
        }
        if (location.city.isEmpty()) {
            cityLayout.gone()
        }
    }

    /**
     * hasState and hasCity tell isLocationEnable which region levels must be filled. They follow
     * whether the chosen country has states and the chosen state has cities.
     */
    internal var hasState = true
    private var hasCity = true

    /**
     * Runs the state query on the IO dispatcher, then sets hasState and the state row on the main
     * thread and rechecks the post button. A country with no remaining states needs only a country
     * id to post.
     */
    private fun updateStateVisible() {
        CoroutineScope(Dispatchers.IO).launch {
            val list = locationDao.getStateListByCountryId(location.countryId)
                .filter {
                    // these state ids are left out
                    it.id != "4010"
                            && it.id != "4163"
                            && it.id != "4175"
                            && it.id != "4208"
                }
                .toMutableList()
            withContext(Dispatchers.Main) {
                if (list.isEmpty()) {
                    hasState = false
                    stateLayout.gone()
                } else {
                    hasState = true
                    stateLayout.visible()
                }
                setRightState()
            }
        }
    }

    internal fun updateLocationText() {
        countryTv.text = location.country
        cityTv.text = location.city
        stateTv.text = location.state
    }


    /**
     * After the dialog writes into location, a country change recomputes whether states exist, and
     * a state change fetches its cities and picks a default. disableState is true whenever the
     * limit_country string is non-empty. checkInitCallback marks the form as having no city and
     * hides that row.
     */
    private fun showLocationDialog(type: Int) {
        ChooseRegionDialog(
            context = this,
            type = type,
            location = location,
            disableCountry = false,
            iCallBack = {
                updateLocationText()
                when (type) {
                    0 -> updateStateVisible()
                    1 -> getCityList(location.stateId)
                }
                setRightState()
            },
            disableState = string(CR.string.limit_country).isNotEmpty(),
            checkInitCallback = {
                hasCity = false
                cityLayout.gone()
            }
        ).show()
    }
    /**
     * Drops the last type when its id is 100; only the last entry is checked.
     */
    private fun initTypeEntity() {
        companionTypeList.addAll(CompanionTypeManager.getInstance().companionTypeList)
        if(companionTypeList.isNotEmpty()){
            if(companionTypeList[companionTypeList.size - 1].id == "100"){
                companionTypeList.removeAt(companionTypeList.size - 1)
            }
        }
        findViewById<LinearLayout>(R.id.ll_content).click {
            showTypeDialog()
        }
    }

    /**
     * Codes 1 to 10 map to their size labels, and any other code clears the label. inviteSizeType
     * still keeps that code, and setRightState only needs it above 0.
     */
    private fun initSize(){
        sizeContainer.click {
            CompanionEventSizeDialog(this, inviteSizeType) { ret ->
                inviteSizeType = ret
                when (ret) {
                    1 -> sizeTv.text = string(CR.string.add_comp_size_1)
                    2 -> sizeTv.text = string(CR.string.add_comp_size_2)
                    3 -> sizeTv.text = string(CR.string.add_comp_size_3)
                    4 -> sizeTv.text = string(CR.string.add_comp_size_4)
                    5 -> sizeTv.text = string(CR.string.add_comp_size_5)
                    6 -> sizeTv.text = string(CR.string.add_comp_size_6)
                    7 -> sizeTv.text = string(CR.string.add_comp_size_7)
                    8 -> sizeTv.text = string(CR.string.add_comp_size_8)
                    9-> sizeTv.text = string(CR.string.add_comp_size_9)
                    10 -> sizeTv.text = string(CR.string.add_comp_size_10)
                    else -> sizeTv.text = ""
                }
                setRightState()
            }.show()
        }
    }

    /**
     * Path marker for the add-photo tile. It sits at index 0 of selectedAssetList whenever fewer
     * than uploadPhotoMaxCount photos are picked, and every filter over real photos drops it by
     * this path.
     */
    internal val photoPlaceHolder = "photo_placeHolder"
    internal val selectedAssetList = arrayListOf<AssetEntity>()
    private lateinit var photoAdapter: PicturePagerAdapter

    /**
     * Starts with only the placeholder, so the grid shows a single add tile and the counter reads
     * 0.
     */
    private fun initPhotosRecycle() {
        selectedAssetList.clear()
        selectedAssetList.add(AssetEntity(photoPlaceHolder))

        photoAdapter = PicturePagerAdapter().apply {
            setNewInstance(selectedAssetList)
            setOnItemClickListener { _, _, position ->
                showPreviewDialog(position)
            }
        }
        photoRecycler.layoutManager = GridLayoutManager(this, 3)
        photoRecycler.addGridItemDecoration(5.dp2Px(), 5.dp2Px())
        photoRecycler.adapter = photoAdapter
        updateRecyclerView()
    }

    /**
     * Preview indices count real photos only. While the placeholder sits at index 0, the grid
     * position is one too high and is shifted down; e.g. with two photos the grid is [add, a, b],
     * and tapping b (position 2) opens preview index 1. With three photos there is no placeholder,
     * so the position is used as is.
     */
    private fun showPreviewDialog(position: Int) {
        val list = selectedAssetList
            .filter { it.path != photoPlaceHolder }
        val previewList = list.map { it.path }
        val selectPosition = if (list.size < uploadPhotoMaxCount) {
            position - 1
        } else {
            position
        }

        previewDialog = AddPicturePreviewDialog(
            this,
            previewList,
            selectPosition
        ) {
            // The preview's more action offers cropping. The chosen preview index is saved in
            // currentPhotoIndex so onPhotoCropEvent knows which photo to replace.
            MoreDialog
                .Builder(this)
                .apply {
                    addItem(Pair(MoreDialog.Item(CR.drawable.icon_crop_photo,"CROP PHOTO")) {
                        currentPhotoIndex = it
                        jumpEditPhoto(list[it].path)
                    })
                    cancelButton()
                }
                .build().show()
            false
        }
        previewDialog!!.show()
    }

    /**
     * Index, among real photos with the placeholder excluded, of the photo being cropped; it is
     * reset to 0 after each crop result.
     */
    internal var currentPhotoIndex = 0
    /**
     * Asks for photo permission, then opens the clip page with the image path; the result comes
     * back as a ClipPhotoEvent.
     */
    fun jumpEditPhoto(path: String) {
        PermissionHelper.requestByPhoto(this) {
            go(
                "/common/clip_photo",
                callBack = { withString("image_path", path) }
            )
        }
    }

    /**
     * Sets the cropped photo's new path on the entity itself, using the same placeholder-free
     * indexing as the preview; a null clip path keeps the old path. Because the entity is changed
     * rather than swapped, selectedAssetList sees the new path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoCropEvent(event: ClipPhotoEvent) {
        selectedAssetList
            .filter { it.path != photoPlaceHolder }[currentPhotoIndex]
            .apply {
                this.path = event.imageClipData.imagePath ?: path
            }
        currentPhotoIndex = 0
        photoAdapter.notifyDataSetChanged()
    }

    /**
     * Rotates the arrow to 180 while the dropdown is open and to 360 on dismiss. The first
     * callback stores the picked type and the second clears it; both update the label and the post
     * button.
     */
    private fun showTypeDialog() {
        ivSortArrow.animate()
            .rotation(180F)
        val dialog = CompanionBottomTypeDialog(this, companionTypeList,companionType, {
            companionType = it
            etCompanionType.text = companionType?.descr
            setRightState()
        }) {
            companionType = null
            etCompanionType.text = ""
            setRightState()
        }.apply {
            setOnDismissListener {
                ivSortArrow.animate()
                    .rotation(360F)
            }
        }

        dialog.showAsDropDown(findViewById(R.id.ll_content))
    }
    private fun showDateDialog(isStart: Boolean) {
        if (isStart) {
            // The start picker may go no later than one hour before the chosen end, or one hour
            // before maxDate when no end is set.
            val maxCalendar = Calendar.getInstance().apply {
                timeInMillis = endDateTime?.time?.minus(3600L * 1000) ?: maxDate.time.minus(3600L * 1000)
            }

            Flog.e("maxCalendar.time==+"+maxCalendar.time)

            CompanionDatePicker(
                this,
                "",
                "START TIME",
                minDate = minDate,
                maxDate = maxCalendar.time,
                currentDate = startDateTime ?: Calendar.getInstance().time,
                callback = {
                    startDateTime = it
                    //check endTime
                    if(isNewFunEvent){
                        // With isNewFunEvent, the latest allowed end becomes start plus two weeks,
                        // replacing the yearly maxDate.
                        maxDate = Calendar.getInstance().time.apply { time = it.time + maxSpanTime }
                    }
                    if(endDateTime == null){
                        // When no end has been chosen, one is filled in. It is maxDate if the
                        // start is within two hours of maxDate, otherwise a day after the start,
                        // or a day after now when the start lies in the past; e.g. a start at
                        // 10:00 tomorrow gives an end at 10:00 the day after.
                        if(it.time >= maxDate.time.minus(3600L * 1000 * 2)){
                            endDateTime = maxDate
                        }else{
                            if(it.time < Calendar.getInstance().time.time) {
                                endDateTime = Calendar.getInstance().time.apply { time += (24 * 3600L * 1000) }
                            }else{
                                endDateTime = Calendar.getInstance().time.apply { time = it.time + (24 * 3600L * 1000) }
                            }
                        }
                    }else{
                        // An existing end more than two weeks after the new start is pulled back
                        // to exactly start plus two weeks.
                        if(isNewFunEvent && endDateTime!!.time - it.time > maxSpanTime){
                            endDateTime = Calendar.getInstance().time.apply { time = it.time + maxSpanTime }
                        }
                    }
                    updateDateTime()
                    setRightState()
                }
            ).show()
        } else {
            // The end picker's floor is one hour after the later of the chosen start and now; e.g.
            // with the start in the past or unset and now at 14:20, the floor is 15:20.
            val start =  if(startDateTime != null){
                if(startDateTime!!.time > Calendar.getInstance().time.time) startDateTime!!
                else  Calendar.getInstance().time
            }else{
                Calendar.getInstance().time
            }
            val minCalendar = Calendar.getInstance().apply {
                timeInMillis = start.time.plus(3600L * 1000)
            }

            CompanionDatePicker(
                this,
                "",
                "END TIME",
                minDate = minCalendar.time,
                maxDate = maxDate,
                currentDate = endDateTime,
                callback = {
                    endDateTime = it
                    if (isNewFunEvent) {
                        // With isNewFunEvent, the earliest allowed start becomes end minus two
                        // weeks, and a start further back is moved up to that point.
                        minDate = Calendar.getInstance().time.apply { time = it.time - maxSpanTime }
                        if (startDateTime != null) {
                            if (it.time - startDateTime!!.time > maxSpanTime) {
                                startDateTime = Calendar.getInstance().time.apply { time = it.time - maxSpanTime }
                            }
                        }
                    }
                    updateDateTime()
                    setRightState()
                }
            ).show()
        }
    }
    /**
     * Each side shows its hint while its time is null and the formatted date and hour otherwise;
     * formatTime also rounds the stored Date.
     */
    private fun updateDateTime() {
        if (startDateTime == null) {
            startHint.visible()
            startResult.gone()
        } else {
            startHint.gone()
            startResult.visible()
            startDate.text = formatDate(startDateTime!!)
            startTime.text = formatTime(startDateTime!!)
        }
        if (endDateTime == null) {
            endHint.visible()
            endResult.gone()
        } else {
            endHint.gone()
            endResult.visible()
            endDate.text = formatDate(endDateTime!!)
            endTime.text = formatTime(endDateTime!!)
        }
    }
    private fun formatDate(date: Date): String {
        // US month / day / year, with spaces around the slashes.
        return SimpleDateFormat("MM / dd / yyyy", Locale.US).format(date)
    }

    private fun formatTime(date: Date): String {
        // Changes the passed Date in place by cutting epoch millis down to a whole hour, so
        // startDateTime and endDateTime lose their minutes once shown; e.g. 14:37:12 becomes
        // 14:00:00 before formatting.
        date.time = date.time / (60*60*1000) * (60*60*1000)
        return SimpleDateFormat("HH:mm", Locale.US).format(date)
    }

    /**
     * Enables posting only when every rule holds: description non-blank and at least 50
     * characters, title non-blank and at least 10, all four date and time labels filled, a type
     * picked, the region complete per isLocationEnable, both times set and an invite size above 0.
     * Length checks count leading and trailing spaces; only the emptiness checks trim.
     */
    internal fun setRightState() {
        if (
            etContent.text.trim().isNotEmpty()
            && etContent.text.length >= 50
            && etTitle.text.trim().isNotEmpty()
            && etTitle.text.length >= 10
            && startDate.text.trim().isNotEmpty()
            && startTime.text.trim().isNotEmpty()
            && endDate.text.trim().isNotEmpty()
            && endTime.text.trim().isNotEmpty()
            && etCompanionType.text.trim().isNotEmpty()
            && isLocationEnable()
            && endDateTime != null
            && startDateTime != null
            && companionType != null
            && inviteSizeType > 0

        ) {
            rightText?.setTextColor(color(CR.color.text_theme))
            rightText?.isEnabled = true
        } else {
            rightText?.setTextColor(color(CR.color.text_sub_theme))
            rightText?.isEnabled = false
        }
    }

    /**
     * A country id is always required, a state id only while hasState, and a city id only while
     * both hasState and hasCity. Ids made only of spaces count as missing.
     */
    private fun isLocationEnable(): Boolean {
        val country = location.countryId.trim().isNotEmpty()
        val state = location.stateId.trim().isNotEmpty()
        val city = location.cityId.trim().isNotEmpty()

        return if (hasState) {
            if (hasCity) country && state && city
            else country && state
        } else country
    }

    /**
     * Hands each touch, together with the three text inputs, to hideInputWhenTouchOtherView before
     * normal dispatch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        hideInputWhenTouchOtherView(
            ev, mutableListOf(
                etContent,
                etTitle,
                etLocationDetail,
                )
        )
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Sends the form as string fields, with both times in whole seconds since the epoch and
     * attachIds as the comma-joined photo ids from postPhotos. With no ids, loading starts here;
     * with ids, postPhotos has already started it. Both times are dereferenced with !!, and
     * setRightState only enables the button once both are set.
     */
    internal fun postCompanion(photoIds : String = "") {
        val params = HashMap<String, String>()
        params["country_id"] = location.countryId
        params["state_id"] = location.stateId
        params["city_id"] = location.cityId
        params["expected_time"] = "${endDateTime!!.time / 1000}"
        params["departure_time"] = "${startDateTime!!.time / 1000}"
        params["time_flexible"] = "0"
        params["type"] = "${companionType?.id}"
        if(companionType?.id == "100"){
            params["otherEventDesc"] = "${companionType?.descr}"
        }
        params["title"] = etTitle.text.trim().toString()
        params["describe"] = etContent.text.trim().toString()
        params["detailLocation"] = etLocationDetail.text.trim().toString()
        params["inviteType"] = inviteSizeType.toString()
        params["backGroundKey"] = coverKey.toInt().toString()
        if(isNewFunEvent) params["anyoneCanAttend"] = anyoneCanAttend.toString()
        if (photoIds.trim().isEmpty()) {
            showLoading()
        } else {
            params["attachIds"] = photoIds
        }
        ApiService.api.postCompanion(params)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<BooleanEntity>(
                    this,
                    {
                        // On success, loading is hidden and the review dialog is shown, which also
                        // posts CompanionPostEvent.
                        dismissLoading()
                        showPostSuccessDialog()
                    },
                    {
                        dismissLoading()
                        ToastUtils.textToast(it.message)
                    }, {}
                )
            )
    }

    /**
     * Uploads the real photos first, then posts with their ids. Paths whose file no longer exists
     * are skipped, and if none remain the event is posted without attachments.
     */
    internal fun postPhotos() {
        showLoading()
        CoroutineScope(EmptyCoroutineContext).launch {
            val pictureList = mutableListOf<File>()
            selectedAssetList
                .filter { it.path != photoPlaceHolder }
                .forEach {
                    val task = async { File(it.path).takeIf { file -> file.exists() } }
                    val file = task.await()
                    if (file != null) {
                        pictureList.add(task.await()!!)
                    }
                }
            if (pictureList.isEmpty()) {
                withContext(Dispatchers.Main) {
                    dismissLoading()
                    postCompanion()
                }
                return@launch
            }
            // Each file becomes a form part named file, with a file name built from the current
            // time in millis, all in one multipart request.
            val builder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
            pictureList.forEach {
                val body: RequestBody = it.asRequestBody("multipart/form-data".toMediaTypeOrNull())
                builder.addFormDataPart(
                    "file",
                    "IMG_${System.currentTimeMillis()}",
                    body
                )
            }
            var requestBody =
                RequestProgressBody(builder.build())
            if (AppUtil.isDebug()) {
                DebugInit.enableHttpLog(false)
            }
            ApiService.api.uploadFileTest(requestBody)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(null,
                    {
                        // The response ids are joined with commas, e.g. ids 12 and 15 become
                        // 12,15, and passed to postCompanion, which keeps loading shown until its
                        // own result arrives.
                        postCompanion(it.joinToString(",") { photo -> photo.id })
                    },
                    {
                        dismissLoading()
                        ToastUtils.textToast(it.message)
                    },
                    {}
                ))
        }
    }
    /**
     * The dialog's OK closes the screen; CompanionPostEvent is posted as soon as the dialog is
     * shown, before any tap.
     */
    private fun showPostSuccessDialog(){
        CustomAlertDialog(
            context = this,
            descrText = "Your event will be reviewed within one day.",
            rightText = "OK",
            leftTextColor = com.ralrofen.libs.R.color.text_theme,
            rightCall = {
                this.finish()
            }
        ).show()
        EventBusHelper.post(CompanionPostEvent())
    }

    override fun onBackPressed() {
        showBackDialog()
    }

    /**
     * Closes at once when nothing has been entered: a selectedAssetList size of 1 means only the
     * placeholder, and a coverKey of 0 means no cover. Anything else asks for confirmation before
     * discarding.
     */
    private fun showBackDialog() {
        if (etContent.text.trim().isEmpty()
            && etTitle.text.trim().isEmpty()
            && startDate.text.trim().isEmpty()
            && startTime.text.trim().isEmpty()
            && endDate.text.trim().isEmpty()
            && endTime.text.trim().isEmpty()
            && etCompanionType.text.trim().isEmpty()
            && endDateTime == null
            && startDateTime == null
            && companionType == null
            && selectedAssetList.size == 1
            && coverKey == 0L
        ) {
            finish()
        } else {
            CustomAlertDialog(
                context = this,
                descrText = "ARE YOU SURE YOU WANT TO DISCARD YOUR EVENT?",
                leftText = "CANCEL",
                rightText = "DISCARD",
                rightCall = {
                    finish()
                },
                leftCall = {}
            ).show()
        }
    }

    private fun registerKeyBoard() {
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * Loads a state's cities and preselects the first by cityName order as the default city. The
     * city row is disabled while the request runs and enabled again in the last callback. With no
     * cities, hasCity becomes false and the row is hidden; on failure hasCity stays true and
     * whether a state id is set is passed to the row's visible call.
     */
    internal fun getCityList(stateId: String) {
        cityLayout.isEnabled = false

        ApiService.api.getCityList(stateId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<List<CityEntity>>(null,
                {
                    val cityList = it
                    var item:Pair<String,String>? = null


                    if(cityList.isNotEmpty()){
                        //sort by cityName
                        val sortedList = cityList.sortedWith(compareBy { entity -> entity.cityName })
                        item = sortedList[0].let { entity ->
                            Pair(entity.cityId,entity.cityName)
                        }
                    }

                    if(item == null){
                        hasCity = false
                        cityTv.text = ""
                        cityLayout.gone()
                    }else{
                        hasCity = true
                        cityLayout.visible()
                        cityTv.text = item.second
                        location.cityId = item.first
                        location.city = item.second
                        setRightState()
                    }

                },{
                    hasCity = true
                    cityLayout.visible(location.stateId.isNotEmpty())
                },{
                    cityLayout.isEnabled = true
                }))
    }

    /**
     * Opens the gallery with request code 10001, passing the current real photos as preselected;
     * onActivityResult reads the returned list.
     */
    fun jumpAddPhoto() {
        PermissionHelper.requestByPhoto(this) {
            go(
                "/common/gallery",
                this,
                10001,
                callBack = {
                    withParcelableArrayList(
                        "selected_assets",
                        ArrayList(selectedAssetList.filter { asset -> asset.path != photoPlaceHolder })
                    )
                }
            )
        }
    }

    /**
     * Refreshes the grid and the counter, which counts real photos against uploadPhotoMaxCount.
     */
    internal fun updateRecyclerView() {
        photoAdapter.notifyDataSetChanged()
        val filterData = selectedAssetList.filter { it.path != photoPlaceHolder }
        photoCount.text =
            string(CR.string.add_event_photo_0_max, filterData.size, uploadPhotoMaxCount)
    }

    /**
     * Replaces the whole selection with any non-empty gallery result. When the first asset's type
     * is 1, the placeholder goes back to index 0 while there is room, e.g. two photos give [add,
     * a, b] and three give [a, b, c], and the grid and button are refreshed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10001 && resultCode == RESULT_OK) {
            val selectResult =
                data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
            if (selectResult?.isNotEmpty() == true) {
                selectedAssetList.clear()
                selectedAssetList.addAll(selectResult)
                val firstType = selectResult.first().type
                if (firstType == 1) {
                    if (selectedAssetList.size < uploadPhotoMaxCount)
                        selectedAssetList.add(0, AssetEntity(photoPlaceHolder))
                    updateRecyclerView()
                    setRightState()
                }
            }
        }
    }

    /**
     * Asks before deleting; delete runs only from the confirm action.
     */
    internal fun deletePhotoDialog(delete: () -> Unit) {
        CustomAlertDialog(
            context = this,
            descrText = string(CR.string.post_delete_photo_tips),
            leftText = string(CR.string.label_cancel),
            rightText = string(CR.string.label_ok),
            rightCall = {delete()}
        ).show()
    }

    /**
     * Grid adapter over selectedAssetList that shows the placeholder as an add tile and every
     * other entry as a removable photo.
     */
    inner class PicturePagerAdapter :
        BaseDelegateMultiAdapter<AssetEntity, BaseViewHolder>() {
        init {
            // placeholder item uses type 0, picked photos use type 1
            setMultiTypeDelegate(object : BaseMultiTypeDelegate<AssetEntity>() {
                override fun getItemType(data: List<AssetEntity>, position: Int): Int {
                    return if (data[position].path == photoPlaceHolder) 0 else 1
                }
            })
            getMultiTypeDelegate()
                ?.addItemType(0, R.layout.item_moment_album_add)
                ?.addItemType(1, R.layout.item_add_moment_photo)
        }

        /**
         * Caps the grid at uploadPhotoMaxCount tiles even if the list holds more.
         */
        override fun getDefItemCount(): Int {
            return if (selectedAssetList.size > uploadPhotoMaxCount) {
                uploadPhotoMaxCount
            } else {
                super.getDefItemCount()
            }
        }

        override fun convert(holder: BaseViewHolder, item: AssetEntity) {
            if (item.path == photoPlaceHolder) {
                holder.itemView.click { jumpAddPhoto() }
            } else {
                holder.getView<ImageView>(R.id.iv_pic).load(item.path, "option_normal")
                // After a confirmed delete, the placeholder is put back at index 0 if it was
                // missing; e.g. [a, b, c] minus b becomes [add, a, c].
                holder.getView<ImageView>(R.id.ivDeleteVideo).click {
                    deletePhotoDialog {
                        selectedAssetList.remove(item)
                        if (selectedAssetList.none { it.path == photoPlaceHolder }) {
                            selectedAssetList.add(0, AssetEntity(photoPlaceHolder))
                        }
                        updateRecyclerView()
                        setRightState()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The most photos one event can carry. It also decides when the placeholder is shown and
         * when preview positions shift.
         */
        const val uploadPhotoMaxCount = 3
    }
}

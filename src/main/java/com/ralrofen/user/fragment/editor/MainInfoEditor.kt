/*
 * Drives the basic-info section of a profile editor inside a host fragment: username, region,
 * gender, birthday with its derived star sign, and the visibility and refreshing of the current
 * location. attach runs each init step once to fill the views from userInfo and wire the click
 * handlers, while update later re-syncs only the username row. Gender and birthday can each be
 * changed once: while changedGender or changedBirthday is 0 a confirm dialog leads to a picker,
 * and a new pick sets the flag to 1, hides the row arrow and sends the field through
 * updateProfile. Location refresh, the privacy switch and region changes write back to userInfo,
 * the UserManager user or the server, and notify the listeners set through the two setters.
 */
package com.ralrofen.user.fragment.editor

import android.Manifest
import android.graphics.Paint
import android.view.Gravity
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.LocationAndGPSEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.ChangeGenderEvent
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.manager.CustomLocationManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.LocationSelectView2
import com.ralrofen.common.widget.ProfileChooseItemView
import com.ralrofen.common.widget.datepicker.DatePickerDialog
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.action.DelayAction
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.permission.PermissionFactor
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.infoStuff.data.TypeDataProduction

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * 事件描述：基本信息处理页面
 *
 **/
class MainInfoEditor(root: Fragment) : BaseEditor(root) {

    /**
     * 基本信息改变
     */
    private var onBasicInfoChange: (() -> Unit)? = null

    /**
     * Called by the host to learn of gender or region changes; only the latest listener is kept,
     * and it fires after local state is updated.
     */
    fun setOnBasicInfoChangeListener(onBasicInfoChange: () -> Unit) {
        this.onBasicInfoChange = onBasicInfoChange
    }

    /**
     * 初始化编辑账号主页信息
     */
    override fun attach() {
        // Each init step reads userInfo directly, so userInfo must already be filled before attach
        // runs.
        initUserName()
        initRegion()
        initGender()
        initBirthInfo()
        initCurrentLocation()
    }


    /**
     * Only the username row is refreshed here, so a name edited on the change-user screen shows
     * again without rebuilding the other rows.
     */
    override fun update() {
        super.update()
        pcUsername.setContent(userInfo.username)
        pcUsername.setIsGold(!userInfo.isGold)
    }

    private val pcUsername: ProfileChooseItemView by bind(this, R.id.pc_username)
    /**
     * setIsGold gets the negation of userInfo.isGold; the click handler below branches on the same
     * flag.
     */
    private fun initUserName() {
        pcUsername.setIsGold(!userInfo.isGold)
        pcUsername.setContent(userInfo.username)
        // Without isGold a click opens the upgrade flow tagged with this page; with it, the
        // change-user route opens with the current name passed as EDIT_CURRENT_USERNAME.
        pcUsername.click {
            if (!userInfo.isGold) {
                goUpgrade(statsFromPage = "Edit_Profile_Nickname")
            } else {
                go("/user/changeUser") {
                    withString("EDIT_CURRENT_USERNAME", userInfo.username)
                }
            }
        }
    }


    /************************************ -------------------性别---------------- ********************************/

    private var isChecked = false
    private val pcGender: ProfileChooseItemView by bind(this, R.id.pc_gender)
    /**
     * The row shows the label that the gender type table maps to the stored key, and the arrow
     * shows only while changedGender is 0.
     */
    private fun initGender() {
        pcGender.setContent(TypeConfig.getInstance().typeGender.getValueByKey(userInfo.gender))
        pcGender.setArrowVisible(userInfo.changedGender == 0)
        pcGender.click {
            //如果没有修改过性别则弹出弹框
            when {
                // A changedGender of 0 means the one allowed change is still unused, so a confirm
                // dialog leads to the picker; any other value shows a single-button notice that
                // cannot be cancelled.
                userInfo.changedGender == 0 -> {
                    CustomAlertDialog(
                        requireContext(),
                        title = string(com.ralrofen.common.R.string.change_gender_title),
                        content = string(com.ralrofen.common.R.string.change_gender_tips),
                        negative = string(com.ralrofen.libs.R.string.label_CANCEL),
                        positive = string(R.string.label_CONTINUE),
                        negativeColor = com.ralrofen.common.R.color.color_999999,
                        positiveColor = com.ralrofen.common.R.color.text_theme,
                        onPositive = {
                            showGenderDialog()
                        }).show()
                }
                else -> {
                    //否则 提示已经修改过了
                    CustomAlertDialog(
                        requireContext(),
                        content = string(R.string.birthday_already_changed),
                        positive = string(com.ralrofen.common.R.string.label_ok),
                        negativeColor = com.ralrofen.common.R.color.text_theme,
                        cancelable = false
                    ).show()
                }
            }

        }
    }

    /**
     * 点击出现选择性别的底部弹框
     */
    private fun showGenderDialog() {
        // The single-select picker starts on the current gender and has no "none" entry, so the
        // callback always gets one key.
        DataChooseDialog(requireContext())
            .show(
                userInfo.gender,
                string(R.string.label_gender),
                TypeConfig.getInstance().getTypeGender(),
                isMultiSelect = false,
                showNone = false
            ) { key ->
                if (key != userInfo.gender.toLong()) {
                    // Picking the key already stored changes nothing; a new key is stored locally
                    // first so the label, the event and the listener all see the new value.
                    val gender = key.toInt()
                    userInfo.gender = gender
                    //更新修改性别的标志
                    userInfo.changedGender = 1
                    // The arrow is hidden at once because changedGender is now 1, which makes the
                    // next click open the already-changed notice instead.
                    pcGender.setContent(TypeConfig.getInstance().typeGender.getValueByKey(userInfo.gender))
                    pcGender.setArrowVisible(false)
                    updateProfile("user[gender]", key.toString(), true)
                    EventBusHelper.post(ChangeGenderEvent(gender))
                    onBasicInfoChange?.invoke()
                }
            }

    }

    /************************************ -------------------生日---------------- ********************************/

    private val pcBirthday: ProfileChooseItemView by bind(this, R.id.pc_birthday)
    /**
     * Wires the birthday row the same way as gender, guarded by changedBirthday, and then seeds
     * initYear, initMonth and initDay for the date picker.
     */
    private fun initBirthInfo() {
        pcBirthday.setArrowVisible(userInfo.changedBirthday == 0)
        pcBirthday.setTitleTip(string(R.string.edit_birthday_tip))
        pcBirthday.click {
            //如果没有修改过生日则弹出弹框
            when {
                userInfo.changedBirthday == 0 -> {
                    CustomAlertDialog(
                        context = requireContext(),
                        title = "",
                        content = string(com.ralrofen.common.R.string.change_birthday_tips),
                        negative = string(com.ralrofen.libs.R.string.label_CANCEL),
                        positive = string(R.string.label_CONTINUE),
                        negativeColor = com.ralrofen.common.R.color.color_999999,
                        positiveColor = com.ralrofen.common.R.color.text_theme,
                        cancelOnTouchOutside = false,
                        onPositive = {
                            showChooseBirthdayDialog()
                        }).show()
                }
                else -> {
                    //否则 提示已经修改过了
                    CustomAlertDialog(
                        requireContext(),
                        content = string(R.string.birthday_already_changed),
                        positive = string(com.ralrofen.common.R.string.label_ok),
                        negativeColor = com.ralrofen.common.R.color.text_theme,
                        cancelable = false
                    ).show()
                }
            }

        }

        // An empty birthday string skips parsing and leaves the row content unset, with the picker
        // seeded from the default age.
        if (userInfo.birthday.isNotEmpty()) {

            //服务器传过来的是秒，需要转化成毫秒
            val timeMillis = userInfo.birthday.toLong() * 1000
            // The server value is in seconds, so 946684800 becomes 946684800000 ms before it is
            // turned into a dash-separated date string.
            val sequence = DateUtils.timeStampToString(timeMillis)
            if (sequence.isNotEmpty()) {
                // The first three dash-separated parts are read as year, month and day; with fewer
                // parts, or an empty string, the default birthday is used instead.
                val split = sequence.split("-")
                when {
                    split.size >= 3 -> {
                        initYear = split[0].toInt()
                        initMonth = split[1].toInt()
                        initDay = split[2].toInt()
                    }
                    else -> {
                        initCurrentTimeBirth()
                    }
                }

            } else {
                initCurrentTimeBirth()
            }

            // The row shows the stored timestamp even when parsing fell back to the default, so
            // the label and the picker seed can differ.
            pcBirthday.setContent(formatDate(Date(timeMillis)))
        } else {
            initCurrentTimeBirth()
        }
    }

    /**
     * Month is 1-based here; it is shifted to 0-based only where the picker is built.
     */
    private var initYear = 0
    private var initMonth = 0
    private var initDay = 0

    /**
     * 初始化默认当前生日
     */
    private fun initCurrentTimeBirth() {
        // The default is one day before the moment age_picker_min_age years ago, so the preset
        // date sits just past the minimum age.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis =
            DateUtils.getTimeMillisBeforeYear(int(com.ralrofen.common.R.integer.age_picker_min_age)) -
                    (24 * 60 * 60 * 1000)
        // Calendar.MONTH is 0-based, hence the +1 to match the 1-based initMonth.
        initYear = calendar.get(Calendar.YEAR)
        initMonth = calendar.get(Calendar.MONTH) + 1
        initDay = calendar.get(Calendar.DAY_OF_MONTH)
    }

    /**
     * 生日改变回调
     */
    private var onBirthdayChange: ((Long, Int) -> Unit)? = null
    /**
     * The callback gets the new birthday in epoch milliseconds and its year, and fires before the
     * server update is sent.
     */
    fun setOnBirthdayChangeListener(onBirthdayChange: (Long, Int) -> Unit) {
        this.onBirthdayChange = onBirthdayChange
    }

    /**
     * 点击展示选择生日
     */
    private fun showChooseBirthdayDialog() {
        // initMonth - 1 turns the stored 1-based month into the 0-based month the picker takes.
        val datePickerDialog = DatePickerDialog(
            requireContext(), com.ralrofen.common.R.style.AppTheme_MustacheDialog, initYear, initMonth - 1, initDay
        ) { view, year, monthOfYear, dayOfMonth ->
            //更新展示的生日
            updateBirthday(year, monthOfYear, dayOfMonth)
        }
        // When the cub limit applies, the cap is the larger of that limit and the user's age, so a
        // user older than the limit can still keep a date that gives their current age.
        if (needCubMaxAge()) {
            when {
                // Example with a limit of 30: a user aged 34 gets a max age of 34, and one aged 25
                // gets 30.
                userInfo.age > int(com.ralrofen.common.R.integer.age_picker_cub_max_age) -> {
                    datePickerDialog.datePicker.setMaxAge(userInfo.age)
                }
                else -> {
                    datePickerDialog.datePicker.setMaxAge(int(com.ralrofen.common.R.integer.age_picker_cub_max_age))
                }
            }
        } else {
            datePickerDialog.datePicker.setMaxAge(int(com.ralrofen.common.R.integer.age_picker_max_age))
        }
        datePickerDialog
            .show()
    }

    /**
     * monthOfYear is treated as 1-based: it is stored as initMonth and only lowered by 1 for the
     * Date constructor below.
     */
    private fun updateBirthday(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        this.initYear = year
        this.initMonth = monthOfYear
        this.initDay = dayOfMonth
        // The Date constructor takes the year as an offset from 1900 and a 0-based month, so 1995,
        // 7, 14 gives Date(95, 6, 14), shown as "Jul 14, 1995".
        val date = Date(initYear - 1900, initMonth - 1, initDay)
        pcBirthday.setContent(formatDate(date))
        pcBirthday.setArrowVisible(false)
        onBirthdayChange?.invoke(date.time, initYear)
        //更新已经修改生日的状态
        userInfo.changedBirthday = 1
        //更新服务器数据
        val formatBirthTime = DateUtils.formatBirthdayTime("$initYear-$initMonth-$initDay")
        updateProfile("user[birthday]", formatBirthTime, true)
        //更新星座
        updateSign(initMonth, initDay)

    }

    /*-----------------------location---------------------*/
    private val tvCurrentLocation: TextView by bind(this, R.id.tv_current_location_content)
    /**
     * The update link and the address text are shown or hidden together, following
     * hiddenCurrentLocation.
     */
    private val tvCurrentLocationUpdate: TextView by bind(this, R.id.tv_current_location_update)
    private val locationView: LocationSelectView2 by bind(this, R.id.location_view)
    private val switchCurrentLocation: ImageView by bind(this, R.id.switch_current_location)
    private fun initCurrentLocation() {
        // Underlines the update link text.
        tvCurrentLocationUpdate.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG)
        //是否公布当前位置
        if (userInfo.hiddenCurrentLocation == 0) {
            // A hiddenCurrentLocation of 0 means the location is public, so the switch starts on;
            // any other value starts it off with both texts hidden.
            isChecked = true
            switchCurrentLocation.setImageResource(com.ralrofen.common.R.drawable.edit_profile_switch_show)
            tvCurrentLocation.visible()
            tvCurrentLocationUpdate.visible()
        } else {
            isChecked = false
            tvCurrentLocation.gone()
            tvCurrentLocationUpdate.gone()
        }
        // The switch flips isChecked and its image at once, before the server answers;
        // setProfilePrivacy reverts both if the request fails.
        switchCurrentLocation.setOnClickListener {
            isChecked = !isChecked
            if (isChecked) {
                switchCurrentLocation.setImageResource(com.ralrofen.common.R.drawable.edit_profile_switch_show)
            } else {
                switchCurrentLocation.setImageResource(com.ralrofen.common.R.drawable.edit_profile_switch_hide)
            }
            //设置全局位置信息的显示或隐藏
            setProfilePrivacy(isChecked)
        }
        // The preference keyed by the user id is true only after a location refresh has succeeded,
        // so the saved address is shown only from then on.
        if (SharedPreferenceUtil.get(userInfo.userId, false)) {
            tvCurrentLocation.text = userInfo.curLocation?.curAddress
        }
        // Clicks are ignored while isPositioning is true.
        tvCurrentLocationUpdate.click {
            if (!isPositioning) {
                updateCurrentLocation()
            }
        }
    }


    /**
     * Set by flickerAnimation and cleared by clearAnimation; while true, taps on the update link
     * do nothing.
     */
    private var isPositioning = false
    private fun flickerAnimation(view: View) {
        isPositioning = true
        // Fades 0 to 1 over 800 ms and reverses forever, so one full blink takes 1600 ms until
        // clearAnimation stops it.
        val alphaAnimation = AlphaAnimation(0.0f, 1.0f)
        alphaAnimation.apply {
            duration = 800L
            interpolator = LinearInterpolator()
            repeatCount = -1
            repeatMode = Animation.REVERSE
        }
        view.startAnimation(alphaAnimation)
    }

    /**
     * Stops any running animation on the view and allows location updates again.
     */
    private fun clearAnimation(view: View) {
        isPositioning = false
        view.clearAnimation()
    }

    /**
     * 点击跟新当前位置
     */
    private fun updateCurrentLocation() {
        // Both coarse and fine location permissions are requested; the lambda builds a dialog
        // whose positive button opens the app's permission settings.
        val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        DelayAction.getInstance().addFactor(PermissionFactor(requireActivity() as BaseActivity, permissions.toMutableList(), {
            CustomAlertDialog(
                requireContext(),
                string(com.ralrofen.common.R.string.enable_location),
                string(com.ralrofen.common.R.string.location_request_content),
                string(com.ralrofen.common.R.string.ALLOW_ACCESS),
                string(com.ralrofen.common.R.string.maybe_later).uppercase(Locale.getDefault()),
                negativeColor = com.ralrofen.common.R.color.color_666666,
                positiveColor = com.ralrofen.common.R.color.text_theme,
                contentGravity = Gravity.START,
                titleGravity = Gravity.CENTER,
                onNegative = {},
                onPositive = {
                    PermissionFactor.goToSettingAccessPermission(requireActivity())
                }).show()
        }, false))
            .setAction {
                // updateLocation is called with isUpload = true; the callback gets null when no
                // location was obtained, which leads to a failure toast.
                customLocationManager.updateLocation({
                    if (it != null) {
                        //弹出位置改变越弹框
                        showLocationChangeDialog(it)
                        // showLocationChangeDialog runs before userInfo.curLocation is replaced,
                        // so it compares the new fix with the old one; on the first success the
                        // preference flag is still false, so no dialog or toast is shown.
                        it.curAddress = it.toDotAddressContainCountry()
                        SharedPreferenceUtil.put(userInfo.userId, true)
                        tvCurrentLocation.text = it.curAddress
                        userInfo.curLocation = it
                        UserManager.getInstance().user = userInfo
                    } else {
                        // The callback can arrive after the root fragment is detached, so the
                        // toast is shown only while it is still added.
                        if (root.isAdded) {
                            ToastUtils.textToast(
                                string(
                                    R.string.label_location_update_failure
                                ), level = ToastUtils.TOAST_LEVEL_FAIL
                            )
                        }
                    }
                }, false, isUpload = true)
            }
            .execute()

    }

    /**
     * 展示位置改变弹框
     * 满足条件
     * 1 开启了定位
     * 2 老位置信息不是空
     * 3 国家或省份改变了 或者城市改变了
     * 则展示创建活动的弹框
     * 否则展示吐司定位成功
     *
     * @param locationEntity
     */
    private fun showLocationChangeDialog(locationEntity: LocationAndGPSEntity) {
        //开启定位
        val userId = userInfo.userId
        // Without the flag set by an earlier successful refresh, nothing is shown.
        if (SharedPreferenceUtil.get(userId, false)) {
            //国家或者州 比较
            val isSameProvince =
                locationEntity.countryId == userInfo.curLocation?.countryId && locationEntity.stateId == userInfo.curLocation?.stateId
            // The city is the first ", " part of the old address, compared with the new city
            // ignoring case: "CityA, StateB, CountryC" matches a new city "citya".
            val strings = userInfo.curLocation?.curAddress.orEmpty().split(", ")
            //city 比较
            val isSameCity = (if (strings.isEmpty()) "" else strings[0]).equals(locationEntity.city, ignoreCase = true)
            //旧位置信息是空的则不展示弹框
            if (userInfo.curLocation?.isEmpty != false) {
                // A null or empty old location stops here, with no toast and no dialog.
                return
            }
            //如果位置并没有改变
            if (isSameProvince && isSameCity) {
                // Same country, state and city counts as unchanged, so only a success toast is
                // shown.
                if (root.isAdded) {
                    ToastUtils.textToast(string(R.string.label_location_updated), level = ToastUtils.TOAST_LEVEL_SUCCESS)
                }
            } else {
                //改变则展示创建弹框
                CustomAlertDialog(
                    context = requireContext(),
                    content = "Location updated. Add a fun event and invite others to join!",
                    negative = "ADD EVENT",
                    positive = "NOT NOW",
                    cancelOnTouchOutside = false,
                    onNegative = { createCompanion() },
                    onPositive = {}).show()
            }
        }
    }

    /**
     * 创建
     */
    private fun createCompanion() {
        // A verified value of 1 opens event creation, 2 shows the pending-state dialog, and any
        // other value, null included, offers the verification guide.
        val verified = UserManager.getInstance().user?.verified

        when (verified) {
            1 -> {
                go("/moment/addCompanion", requireContext())
            }
            2 -> {
                CustomAlertDialog.getPendingStateDialog(requireContext(), requireOwner()) {}.show()
            }
            else -> {
                CustomAlertDialog(
                    context = requireContext(),
                    title = string(com.ralrofen.common.R.string.title_verify_for_event),
                    content = string(
                        com.ralrofen.common.R.string.content_verify_for_event
                    ),
                    positive = string(com.ralrofen.common.R.string.verify_now),
                    negativeColor = com.ralrofen.common.R.color.text_theme,
                    onPositive = {
                        go("/user/verifyIdByRecordGuide")
                    }).show()
            }
        }

    }

    /**
     * Built on first use because it needs the host activity, which must be a BaseActivity.
     */
    private val customLocationManager by lazy {
        CustomLocationManager(activity = requireActivity() as BaseActivity)
    }

    /************************************ -------------------位置---------------- ********************************/

    private fun initRegion() {
        // Seeds the region picker from userInfo.location.
        locationView.setLocation(userInfo.location)

        // Each pick updates both userInfo and the UserManager user, posts the update event, then
        // sends the three ids together.
        locationView.setChangeLocationCallback {
            userInfo.location = it
            UserManager.getInstance().user?.location = it
            val map = mutableMapOf<String, String>(
                "user[countryId]" to userInfo.location.countryId,
                "user[stateId]" to userInfo.location.stateId,
                "user[cityId]" to userInfo.location.cityId
            )
            // The event is posted before the request, so listeners see the new location even if
            // the server update fails.
            EventBusHelper.post(UpdateBasicInfoSuccessEvent(it))
            // onBasicInfoChange fires from the updateProfile callback, not right after the pick.
            updateProfile(map) {
                onBasicInfoChange?.invoke()
            }
        }
    }


    /**
     * 设置当前定位的信息的显示或者隐藏
     */
    private fun setProfilePrivacy(isChecked: Boolean) {
        //  ---------------  是否在insider center 和 个人页中显示：1:关闭,0:打开 ---------------
        val fragment = root as BaseFragment
        // The server uses the reverse of the switch: 0 means shown and 1 means hidden.
        val currentState = if (isChecked) 0 else 1
        ApiService.api.setProfilePrivacy("hidden_current_location", currentState)
            .compose(RxUtil.ioMain())
            .compose(fragment.withLoading())
            .subscribe(HttpResultSubscriber<BooleanEntity>(requireOwner(), {
                // Only after success are hiddenCurrentLocation and the two texts' visibility
                // changed.
                userInfo.hiddenCurrentLocation = currentState
                tvCurrentLocation.visible(currentState == 0)
                tvCurrentLocationUpdate.visible(currentState == 0)
            }, { resultException ->
                this@MainInfoEditor.isChecked = !isChecked
                // On failure the field is set back to the opposite of the attempted state and the
                // matching image is restored, so the switch shows the last confirmed state.
                switchCurrentLocation.setImageResource(if (isChecked) com.ralrofen.common.R.drawable.edit_profile_switch_hide else com.ralrofen.common.R.drawable.edit_profile_switch_show)
                ToastUtils.textToast(resultException.message)
            }))
    }

    /**
     * 判断是否需要使用cub最大年龄限制
     *
     */
    private fun needCubMaxAge(): Boolean {
        // The cub limit applies only when the need_cub_max_age resource is true, a user is logged
        // in, and that user's gender is 2.
        if (!boolean(com.ralrofen.common.R.bool.need_cub_max_age)) {
            return false
        }
        val loginUser = UserManager.getInstance().user
        if (loginUser == null) {
            return false
        }
        return loginUser.gender == 2
    }

    /**
     * Locale.US keeps English month names on any device, e.g. "Jul 14, 1995".
     */
    private fun formatDate(date: Date): String {
        val s = "MMM dd, yyyy"
        val simpleDateFormat = SimpleDateFormat(s, Locale.US)
        return simpleDateFormat.format(date)
    }

    private val pcSign: ProfileChooseItemView by bind(this, R.id.pc_sign)

    /**
     * 更新星座
     */
    private fun updateSign(month: Int, day: Int) {
        // The sign is taken from the 1-based month and day just picked.
        val typeEntity = DateUtils.getAstrologicalSign(month, day)
        val map = HashMap<String, Long>()
        // With no sign found the key falls back to 0 and the row shows the "none" label.
        map["user[sign]"] = typeEntity?.key ?: 0L

        // The row text is set only in the callback of updateTypeState.
        TypeDataProduction.instance.updateTypeState(map) {
            pcSign.setContent(typeEntity?.value ?: string(com.ralrofen.common.R.string.label_none))
        }
        // userInfo.sign is updated locally before the same key is sent as user[sign].
        userInfo.sign = typeEntity?.key?.toInt() ?: 0
        updateProfile("user[sign]", typeEntity?.key.toString(), true)
    }

}

/*
 * Builds the basic discover-search filter screen: the genders sought, an age range, and a location
 * mode of anywhere, a chosen region, or the current location with a distance. Each control edits
 * one FilterEntity, taken from the activity-scoped DiscoverSearchModel in initView, and hands it
 * back to the model through updateResetStatus after every change. initView must run before
 * anything else, because it loads that entity and creates the location manager that
 * chooseLocationType relies on. Editing the current location and the distance depends on the
 * user's gold flag, which is re-read when the model reports a profile change; other users are sent
 * to the upgrade flow. The location text comes from the model's address JSON, a device location
 * fetch, or, as a fallback, the user's profile address.
 */
package com.ralrofen.discover.fragment

import android.Manifest
import android.graphics.Paint
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Layer
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import com.google.gson.JsonSyntaxException
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.ralrofen.common.data.BrowseLocationType
import com.ralrofen.common.data.BrowseLocationType.CURRENT_LOCATION
import com.ralrofen.common.data.BrowseLocationType.REGION
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.CityEntity
import com.ralrofen.common.data.entity.FilterEntity
import com.ralrofen.common.data.entity.LocationAndGPSEntity
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.db.LocationDao
import com.ralrofen.common.db.LocationDatabase
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.dialog.ChooseRegionDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.CustomLocationManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.discover.R
import com.ralrofen.discover.viewmodel.DiscoverSearchModel
import com.ralrofen.discover.widget.FilterSpinner
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.action.DelayAction
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.genderToPlural
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.permission.PermissionFactor
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.json.JsonUtil
import kotlinx.coroutines.runBlocking
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Each handler reads and writes the shared searchFilterEntity directly, so the views and the
 * entity only stay in step if every edit is followed by a call to updateResetStatus.
 */
class BasicsSearchFragment : BaseFragment() {
    companion object {
        /**
         * Request code passed when the map-picking screen is opened from initCurrentLocation.
         */
        const val REQUEST_CODE_CHOOSE_MAP = 1001
    }

    private val fsSeeking by bind<FilterSpinner>(R.id.fs_seeking)
    internal val viewModel by activityViewModels<DiscoverSearchModel>()
    private lateinit var customLocationManager: CustomLocationManager
    /**
     * Replaced in initView by the view model's current entity, so edits here change that same
     * instance rather than a copy.
     */
    var searchFilterEntity = FilterEntity()
    private val rsbAge by bind<RangeSeekBar>(R.id.rsb_age)
    private val tvAge by bind<TextView>(R.id.tv_age)
    private val cbAnywhere by bind<ImageButton>(R.id.cb_anywhere)
    private val cbRegion by bind<ImageButton>(R.id.cb_region)
    private val cbCurrentLocation by bind<ImageButton>(R.id.cb_current_location)
    private val tvLocationCurrentLocation by bind<TextView>(R.id.tv_location_current_location)
    private val tvUpdateLocation by bind<TextView>(R.id.tv_update_location)
    private val clDistance by bind<ConstraintLayout>(R.id.cl_distance)
    private val tvDistanceLabel by bind<TextView>(R.id.tv_distance_label)
    private val rsbDistance by bind<RangeSeekBar>(R.id.rsb_distance)
    private val tvDistanceStart by bind<TextView>(R.id.tv_distance_start)
    private val tvDistanceCenter by bind<TextView>(R.id.tv_distance_center)
    private val tvDistanceEnd by bind<TextView>(R.id.tv_distance_end)
    private val ivCurrentLocationIcon by bind<TextView>(R.id.ivLocationCurrentLocation)
    internal val pbLocation by bind<ProgressBar>(R.id.pb_location)
    private val fsCountry by bind<FilterSpinner>(R.id.fsCountry)
    internal val fsState by bind<FilterSpinner>(R.id.fsState)
    private val fsCity by bind<FilterSpinner>(R.id.fsCity)
    private val lyCountry by bind<Layer>(R.id.lyCountry)
    internal val tvAgeRangeTip by bind<TextView>(R.id.tv_age_range_tip)
    /**
     * Read once when the fragment is built and then only updated by refreshUserState; the click
     * and slider handlers check this cached value.
     */
    private var isGold = UserManager.getInstance().user?.isGold ?: false

    private val tvLocationCurrentLocationLabel by bind<TextView>(R.id.tv_location_current_location_label)
    private val tvLocationRegionLabel by bind<TextView>(R.id.tv_location_region_label)
    private val tvLocationAnywhere by bind<TextView>(R.id.tv_location_anywhere)


    override fun getLayoutResId(): Int = R.layout.fragment_basic_fragment

    override fun initView(root: View) {
        // A fresh FilterEntity is used only when the model has no value yet. It has to be set
        // before the init calls below, which all read it.
        this.searchFilterEntity = viewModel.newSearchFilterEntity.value ?: FilterEntity()
        customLocationManager = CustomLocationManager(requireActivity() as BaseActivity)
        initSeeking()
        initAge()
        initLocation()
        // A profile change can switch gold status, so the current-location icon is re-evaluated
        // here.
        viewModel.profileStatusChange.observe(this) {
            refreshUserState()
        }
        // The address arrives as JSON for a LocationAndGPSEntity. Empty strings are ignored.
        // Malformed JSON becomes null, and updateCurrentLocation then falls back to the profile
        // address without changing the entity.
        viewModel.address.observe(this) {
            if (TextUtils.isEmpty(it)) return@observe
            val addressAndGPSInfo = try {
                JsonUtil.fromJson(it, LocationAndGPSEntity::class.java)
            } catch (e: JsonSyntaxException) {
                null
            }
            updateCurrentLocation(addressAndGPSInfo)
        }
    }

    private fun refreshUserState() {
        val user: UserEntity? = UserManager.getInstance().user
        isGold = user?.isGold ?: false
        // The current-location icon is shown only to non-gold users, and tapping it leads to the
        // upgrade flow in initLocation.
        ivCurrentLocationIcon.visible(!isGold)
    }

    //<editor-fold desc="性别选择">

    /**
     * 显示 性别选择
     */
    private fun showSeeking() {
        // Maps the selected seeking keys to their display values, joins them with Kotlin's default
        // ", " separator, and turns the result plural for the label.
        fsSeeking.setContent(
            TypeConfig.getInstance().typeMatchGender.getValueListByKey(this.searchFilterEntity.seeking).joinToString {
                it
            }.genderToPlural()
        )
    }

    /**
     * 初始化 性别
     */
    private fun initSeeking() {
        showSeeking()
        fsSeeking.click {
            // Multi-select dialog that allows up to every gender option. Its callback stores the
            // keys, redraws the label, notifies seekChange and then pushes the entity.
            BottomSelectedDialog(
                context = requireContext(),
                valueList = TypeConfig.getInstance().typeMatchGender,
                defaultData = searchFilterEntity.seeking,
                multiNum = TypeConfig.getInstance().typeMatchGender.data.size,
                subTitle = string(R.string.bottom_selected_muti),
                title = string(R.string.label_seeking),
                selectCallback = {
                    searchFilterEntity.seeking = it
                    showSeeking()
                    viewModel.seekChange.value = it
                    updateResetStatus()
                },
            ).show()
        }
    }

    /**
     * Assigns the shared entity back to the model so that observers of newSearchFilterEntity see
     * the latest edit. Every mutation path in this class ends here.
     */
    internal fun updateResetStatus() {
        viewModel.newSearchFilterEntity.value = this.searchFilterEntity
    }
    //</editor-fold>

    //<editor-fold desc="选择年龄">

    // 选择年龄范围
    private fun initAge() {

        // Bounds come from integer resources; the entity's stored ages are clamped to them before
        // the seek bar is set.
        val ageMin: Int = int(R.integer.match_age_min)
        val ageMax: Int = int(R.integer.match_age_max)
        val spacing: Float = rsbAge.minInterval

        val searchFilterEntity = this.searchFilterEntity
        // Each age outside the bounds is reset to the nearest end of the range it belongs to:
        // minAge to the lower bound, maxAge to the upper bound.
        if (searchFilterEntity.minAge !in ageMin..ageMax) {
            searchFilterEntity.minAge = ageMin
        }
        if (searchFilterEntity.maxAge !in ageMin..ageMax) {
            searchFilterEntity.maxAge = ageMax
        }
        // Swapping keeps minAge ≤ maxAge for data that was saved out of order.
        if (searchFilterEntity.minAge > searchFilterEntity.maxAge) {
            val cache = searchFilterEntity.maxAge
            searchFilterEntity.maxAge = searchFilterEntity.minAge
            searchFilterEntity.minAge = cache
        }
        // Widens the range to the seek bar's minInterval. It grows downward when there is no room
        // above. Example with bounds 18..80 and interval 4: stored 30..28 swaps to 28..30; the gap
        // of 2 is below 4 and 80-30 ≥ 4, so maxAge becomes 32.
        if (searchFilterEntity.maxAge - searchFilterEntity.minAge < spacing) {
            if (ageMax - searchFilterEntity.maxAge < spacing) {
                searchFilterEntity.minAge = (searchFilterEntity.maxAge - spacing).toInt()
            } else {
                searchFilterEntity.maxAge = (searchFilterEntity.minAge + spacing).toInt()
            }
        }

        rsbAge.setProgress(searchFilterEntity.minAge.toFloat(), searchFilterEntity.maxAge.toFloat())

        // The "0" pattern shows the indicator values as whole numbers.
        rsbAge.setIndicatorTextDecimalFormat("0")
        tvAge.text = "${searchFilterEntity.minAge} - ${searchFilterEntity.maxAge}"
        // Remembers whether the last user change was in the narrow state, so the tip below fires
        // only when that state is entered.
        var lastOverAgeFlag = false
        rsbAge.setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(
                view: RangeSeekBar?,
                leftValue: Float,
                rightValue: Float,
                isFromUser: Boolean
            ) {
                // Ignores changes made by code, such as setProgress, so only drags by the user
                // rewrite the entity.
                if (!isFromUser) return

                // A NaN value from the bar falls back to the matching bound; otherwise the float
                // is rounded to a whole age.
                searchFilterEntity.minAge = if (leftValue.isNaN()) ageMin else leftValue.roundToInt()
                searchFilterEntity.maxAge = if (rightValue.isNaN()) ageMax else rightValue.roundToInt()
                tvAge.text = "${searchFilterEntity.minAge} - ${searchFilterEntity.maxAge}"

                // Narrow means a spread of 4 years or less. For example, 25..29 gives 4 and counts
                // as narrow, while 25..30 does not.
                val overAgeFlag =
                    this@BasicsSearchFragment.searchFilterEntity.maxAge - this@BasicsSearchFragment.searchFilterEntity.minAge <= 4
                // The tip flashes for 800 ms only on the change from wide to narrow. It stays
                // hidden while the user keeps dragging inside the narrow state, and hides itself
                // with the view lifecycle.
                if (lastOverAgeFlag != overAgeFlag) {
                    if (overAgeFlag) {
                        tvAgeRangeTip.visible()
                        LifecycleHandler(viewLifecycleOwner).postDelayed({
                            tvAgeRangeTip.gone()
                        }, 800)
                    }
                    lastOverAgeFlag = overAgeFlag
                }
                updateResetStatus()
            }

            override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {

            }

            override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {

            }
        })
    }
    //</editor-fold>

    //<editor-fold desc="选择地址">
    private fun initLocation() {
        //初始化区域选择器
        this.initRegion()
        //初始化定位
        this.initCurrentLocation()
        // Passing false skips the early return in chooseLocationType, so the saved type builds its
        // controls even though it equals the stored value.
        this.chooseLocationType(this.searchFilterEntity.locationType, false)
        ivCurrentLocationIcon.visible(!isGold)
        // Each option can be picked from its check button or its label; the same applies to the
        // two groups below.
        listOf(cbAnywhere, tvLocationAnywhere).clicks {
            this.chooseLocationType(BrowseLocationType.ANYWHERE, true)
        }

        listOf(cbRegion, tvLocationRegionLabel).clicks {
            chooseLocationType(BrowseLocationType.REGION, true)
        }

        // Non-gold users tapping any current-location control are sent to the upgrade flow instead
        // of switching mode.
        listOf(cbCurrentLocation, tvLocationCurrentLocationLabel, ivCurrentLocationIcon).clicks {
            if (!isGold) {
                goUpgrade(
                    bannerType = "PAYMENT_BANNER_INDEX_FILTER",
                    openFrom = "Discover_Filters_Current_Location",
                )
            } else {
                this.chooseLocationType(BrowseLocationType.CURRENT_LOCATION, true)
            }
        }
    }

    private fun initRegion() {
        // Fills the region spinners from the entity without fetching cities.
        this.showLocationContent(false)
        fsCountry.click {
            // Dialog type 0 is country, 1 is state and 2 is city. State and city open only once
            // their parent id is set.
            this.showChooseLocationDialog(0)
        }
        fsState.click {
            if (searchFilterEntity.countryId.isEmpty()) return@click
            this.showChooseLocationDialog(1)
        }
        fsCity.click {
            if (searchFilterEntity.stateId.isEmpty()) return@click
            this.showChooseLocationDialog(2)
        }
    }

    private fun showLocationContent(isFromUser: Boolean) {
        // The DAO is used to decide whether the chosen country has any states to offer.
        var ll: LocationDao = LocationDatabase.getInstance().locationDao()

        // With no country the label reads "none" and the state spinner is hidden. Otherwise the
        // state list for countryId is loaded on this thread, and the state spinner is shown only
        // if that list is non-empty.
        fsCountry.setContent(
            if (searchFilterEntity.country.isEmpty()) string(R.string.label_none).apply {
                fsState.gone()

            } else run {
                runBlocking {
                    if (!ll.getStateListByCountryId(searchFilterEntity.countryId).isNullOrEmpty()) {
                        fsState.visible()
                    } else {
                        fsState.gone()
                    }
                }
                searchFilterEntity.country
            })

        // An empty state shows the "all states" label.
        fsState.setContent(
            if (TextUtils.isEmpty(searchFilterEntity.state)) {
                string(R.string.all_states)
            } else {
                searchFilterEntity.state
            })
        // A boolean resource decides whether cities are offered at all. When it is off, the city
        // spinner is hidden and removed from the layer.
        if (!boolean(R.bool.search_filter_need_city)) {
            fsCity.gone()
            // Only state and country stay in the layer, so setting the layer's visibility in
            // chooseLocationType does not bring the city spinner back.
            lyCountry.referencedIds = intArrayOf(
                R.id.fsState,
                R.id.fsCountry
            )
        } else {
            // The city spinner is hidden when no state is chosen or when stateId is "-2".
            // Otherwise a state picked by the user triggers a city fetch that decides visibility,
            // while a restored state simply shows the spinner.
            if (TextUtils.isEmpty(searchFilterEntity.state)) {
                fsCity.gone()
            } else if (searchFilterEntity.stateId == "-2") {
                fsCity.gone()
            } else {
                if (isFromUser) {
                    getCityInfo()
                } else {
                    fsCity.visible()
                }
            }

            fsCity.setContent(
                if (TextUtils.isEmpty(searchFilterEntity.city)) {
                    // A cityId of "-1" is set by getCityInfo when the state has no cities, so the
                    // spinner stays hidden when the entity is restored later.
                    if (searchFilterEntity.cityId == "-1") {
                        fsCity.gone()
                    }
                    string(R.string.all_cities)
                } else {
                    searchFilterEntity.city
                })
        }
    }

    private fun getCityInfo() {
        // The state spinner is locked in a loading state until the request completes, so the state
        // cannot change in the middle of a fetch.
        fsState.setIsLoading(true)
        fsState.setEnabled(false)
        // Fetches cities for the current stateId; the result is used only to show or hide the city
        // spinner and is not stored.
        ApiService.getApi().getCityList(searchFilterEntity.stateId)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<List<CityEntity>>(
                    onCompleted = {
                        fsState.setIsLoading(false)
                        fsState.setEnabled(true)
                    },
                    onError = {
                        ToastUtils.textToast(string(R.string.network_failed_title))
                    },
                    onSuccess = {
                        if (it.isEmpty()) {
                            // An empty list clears city and marks cityId "-1", the marker that
                            // showLocationContent checks.
                            fsCity.gone()
                            searchFilterEntity.apply {
                                this.city = ""
                                this.cityId = "-1"
                            }
                        } else {
                            fsCity.visible()
                        }
                    })
            )
    }

    private fun showChooseLocationDialog(type: Int) {
        // The dialog opens at the given level with a snapshot of the current selection.
        ChooseRegionDialog(
            context = requireActivity(),
            type = type,
            location = LocationEntity(
                city = searchFilterEntity.city,
                cityId = searchFilterEntity.cityId,
                country = searchFilterEntity.country,
                countryId = searchFilterEntity.countryId,
                state = searchFilterEntity.state,
                stateId = searchFilterEntity.stateId
            ),
            iCallBack = {
                searchFilterEntity.apply {
                    // All six fields are copied from the dialog result, so a higher-level choice
                    // replaces whatever lower levels the dialog returns.
                    this.countryId = it.countryId
                    this.country = it.country
                    this.stateId = it.stateId
                    this.state = it.state
                    this.cityId = it.cityId
                    this.city = it.city
                }
                this.showLocationContent(type == 1)
                updateResetStatus()
            }).show()
    }

    //初始化当前位置
    private fun initCurrentLocation() {
        //初始化当前距离
        this.initDistance()
        //初始化当前位置
        listOf(tvLocationCurrentLocation, tvUpdateLocation).clicks {
            // Gold users switch to current-location mode and open the map picker. The picker is
            // seeded with the saved coordinates as LocationAndGPSEntity JSON, and its result
            // returns under REQUEST_CODE_CHOOSE_MAP.
            if (isGold) {
                chooseLocationType(BrowseLocationType.CURRENT_LOCATION, true)
                go(
                    "/common/chooseMap",
                    requireActivity(),
                    REQUEST_CODE_CHOOSE_MAP
                ) {
                    withString(
                        "RESULT_CURRENT_LOCATION_STR",
                        JsonUtil.toJson(
                            LocationAndGPSEntity(
                                searchFilterEntity.latitude,
                                searchFilterEntity.longitude
                            )
                        )
                    )
                }
            } else {
                goUpgrade(
                    bannerType = "PAYMENT_BANNER_INDEX_FILTER",
                    openFrom = "Discover_Filters_Current_Location",
                )
            }
        }

        tvUpdateLocation.apply {
            // Assigning flags replaces the existing ones, so the underline and anti-aliasing are
            // then set explicitly.
            this.paint.flags = Paint.UNDERLINE_TEXT_FLAG
            this.paint.isAntiAlias = true
        }
        // The saved label is used only when both coordinates are non-zero and the text is
        // non-empty. Otherwise the user's profile address is shown, and it may be null.
        tvLocationCurrentLocation.text = if (
            this.searchFilterEntity.latitude != 0.0
            &&
            this.searchFilterEntity.longitude != 0.0
            &&
            !TextUtils.isEmpty(this.searchFilterEntity.currentLocationStr)
        ) {
            this.searchFilterEntity.currentLocationStr
        } else {
            UserManager.getInstance().user?.curLocation?.curAddress
        }
        // The update link is shown only when there is a location text it could change.
        tvUpdateLocation.visible(
            tvLocationCurrentLocation.text.isNotBlank()
        )
    }

    //初始化当前距离
    private fun initDistance() {

        val typeDistance = TypeConfig.getInstance().typeFilterDistance

        // The label shows the display value for the saved distance key, in lower case.
        tvDistanceLabel.text = string(R.string.matches_within_s,typeDistance.getValueByKey(
                this.searchFilterEntity.distance.toLong()
            ).lowercase())

        val list = typeDistance.valueList
        val strKeyList = typeDistance.keyList

        val strValueList: MutableList<String> = ArrayList()
        list.forEach {
            // Strips the " miles" suffix for the tick labels, so "25 miles" becomes "25". A value
            // without the suffix, or one that starts with it, is kept as it is.
            val index = it.indexOf(" miles")
            strValueList.add(if (index > 0) it.substring(0, index) else it)
        }

        // The slider works on list positions rather than distances; this is the position of the
        // saved key in the key list.
        val index: Int = strKeyList.indexOf(this.searchFilterEntity.distance.toLong())

        // A range of 0..n-1 with n-1 steps makes each step one option. With 5 options the range is
        // 0..4 with 4 steps.
        rsbDistance.setRange(0f, (strValueList.size - 1).toFloat())

        rsbDistance.setProgress(index.toFloat())

        rsbDistance.setSteps(strValueList.size - 1)
        tvDistanceStart.text = strValueList[0]
        tvDistanceEnd.text = strValueList.last()

        // A middle label is set only for an odd count; with 5 options it shows the entry at index
        // 2.
        if (strValueList.size % 2 > 0) {
            tvDistanceCenter.text = strValueList[strValueList.size / 2]
        }

        rsbDistance.setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(
                view: RangeSeekBar?,
                leftValue: Float,
                rightValue: Float,
                isFromUser: Boolean
            ) {
                // Non-gold users cannot change the distance, because the touch callbacks below
                // keep resetting the thumb.
                if (!isGold) return
                val leftIndex = leftValue.roundToInt()
                // The rounded position is mapped back to its key, and that key becomes the stored
                // distance.
                val leftKey = strKeyList[leftIndex] as Number
                searchFilterEntity.distance = leftKey.toInt()
                tvDistanceLabel.text = string(R.string.matches_within_s,
                    typeDistance.getValueByKey(
                        searchFilterEntity.distance.toLong()
                    ).lowercase()
                )
                updateResetStatus()
            }

            override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
                // Moves the thumb back to the starting position as soon as a non-gold user touches
                // it.
                if (!isGold) {
                    rsbDistance.setProgress(index.toFloat())
                    return
                }
            }

            override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
                // When a non-gold user lets go, the upgrade flow opens and the thumb goes back to
                // the position captured during init.
                if (!isGold) {
                    showUpgradeDialog("Discover_Filters_Current_Location_New")
                    rsbDistance.setProgress(index.toFloat())
                    return
                }
            }
        })


    }

    //选择 全部/当前/某个地区 类型
    private fun chooseLocationType(locationType: BrowseLocationType, isFromUser: Boolean) {
        // Re-picking the type that is already active does nothing. Calls from code always run, so
        // they can rebuild the UI for the same type.
        if (locationType == searchFilterEntity.locationType && isFromUser) {
            return
        }

        // The region spinners are shown only for REGION, and their content is refreshed from the
        // entity when shown.
        lyCountry.visibility =
            if (locationType == REGION) View.VISIBLE else View.GONE
        if (lyCountry.visibility == View.VISIBLE) {
            this.showLocationContent(false)
        }


        val tvLocationCurrentLocation = tvLocationCurrentLocation
        // The location text is clickable only in current-location mode. Otherwise every paint flag
        // is cleared, anti-aliasing included, until this branch sets it again.
        if (locationType == CURRENT_LOCATION) {
            tvLocationCurrentLocation.isEnabled = true
            tvLocationCurrentLocation.paint.isAntiAlias = true
        } else {
            tvLocationCurrentLocation.isEnabled = false
            tvLocationCurrentLocation.paint.flags = 0
        }

        tvUpdateLocation.visible(
            tvLocationCurrentLocation.text.isNotBlank()
        )

        when (locationType) {
            CURRENT_LOCATION -> {

                // A complete saved location is shown directly along with the distance controls,
                // without asking for a new fix.
                if (this.searchFilterEntity.latitude != 0.0
                    &&
                    this.searchFilterEntity.longitude != 0.0
                    &&
                    !TextUtils.isEmpty(
                        this.searchFilterEntity.currentLocationStr
                    )
                ) {
                    tvLocationCurrentLocation.text =
                        this.searchFilterEntity.currentLocationStr
                    clDistance.visible()
                } else {
                    // With GPS off this returns before locationType and the checkbox states are
                    // stored; the previous choice stays selected and its controls are shown
                    // again.
                    if(!customLocationManager.isGpsOn()){
                        if (searchFilterEntity.locationType != locationType) {
                            this.chooseLocationType(searchFilterEntity.locationType, false)
                        }
                        return
                    }

                    // The two location permissions are requested together. If they are refused,
                    // the mode falls back to ANYWHERE and a dialog offers to open the app's
                    // permission settings.
                    val factor = PermissionFactor(
                        this@BasicsSearchFragment,
                        mutableListOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ),
                        {
                            this.chooseLocationType(BrowseLocationType.ANYWHERE, false)
                            CustomAlertDialog(
                                context = requireActivity(),
                                title = string(R.string.enable_location),
                                content = string(R.string.location_request_content),
                                rightText = string(R.string.ALLOW_ACCESS),
                                leftText = string(R.string.maybe_later).uppercase(Locale.getDefault()),
                                canceledOutSide = true,
                                leftBtnColor = R.color.color_666666,
                                rightBtnColor = R.color.text_theme,
                                titleFont = com.ralrofen.libs.R.font.mm_hind_medium,
                                titleGravity = Gravity.CENTER,
                                contentGravity = Gravity.CENTER,
                                rightAction = {
                                    PermissionFactor.goToSettingAccessPermission(requireContext())
                                },
                                leftAction = {}
                            ).show()
                        },
                        false
                    )

                    // The location fetch is queued behind the permission factor. It shows the
                    // distance controls and a spinner, and stores the fix through
                    // updateCurrentLocation when it arrives.
                    DelayAction.getInstance()
                        .addFactor(factor).setAction {
                        clDistance.visible()
                        pbLocation.visible()
                        customLocationManager.updateLocation({ curLocationEntity ->
                            pbLocation.gone()
                            this.updateCurrentLocation(curLocationEntity)
                        })
                    }.execute()
                }
            }

            else -> {
                // Leaving current-location mode hides its controls and cancels any location
                // request that is still pending.
                clDistance.gone()
                pbLocation.gone()
                customLocationManager.cancelAll()
            }
        }

        // Stores the type and activates only the matching check button, then pushes the entity.
        searchFilterEntity.locationType = locationType
        cbAnywhere.isActivated = (locationType == BrowseLocationType.ANYWHERE)
        cbRegion.isActivated = (locationType == BrowseLocationType.REGION)
        cbCurrentLocation.isActivated = (locationType == CURRENT_LOCATION)
        updateResetStatus()
    }
    //</editor-fold>

    // 保存当前位置地址信息
    internal fun updateCurrentLocation(locationEntity: LocationAndGPSEntity?) {
        // A successful fix updates the label, the address and the coordinates in the entity and
        // pushes them. A null fix only shows the profile address and leaves the entity unchanged.
        if (locationEntity != null) {
            tvLocationCurrentLocation.text = locationEntity.curAddress
            searchFilterEntity.currentLocationStr = locationEntity.curAddress ?: ""
            searchFilterEntity.latitude = locationEntity.lat
            searchFilterEntity.longitude = locationEntity.lon
            updateResetStatus()
            Flog.e("定位成功 $locationEntity")
        } else {
            tvLocationCurrentLocation.text = UserManager.getInstance().user?.curLocation?.curAddress
            Flog.e("定位失败")
        }
        // Shown or hidden on both paths, so the update link matches the text that ends up in the
        // label.
        tvUpdateLocation.visible(
            tvLocationCurrentLocation.text.isNotBlank()
        )
    }

    /**
     * Opens the same upgrade banner as the location controls, with the given event string as its
     * origin.
     */
    private fun showUpgradeDialog(event: String) {
        goUpgrade(
            bannerType = "PAYMENT_BANNER_INDEX_FILTER",
            openFrom = event,
        )
    }
}

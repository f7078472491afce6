/*
 * Lets the user edit the browse filter on a working copy and writes it back to SearchFilterManager
 * only when Update is tapped and something differs. initFilterEntity copies the stored filter
 * before initView builds each section, and initReset runs last in initView. Every section listener
 * writes into searchFilterEntity, redraws its own label and calls updateResetStatus, which
 * compares the copy with the snapshot to enable the Update button. isGold gates most edits:
 * non-gold users get upgrade prompts, "no preference" labels and premium fields reset to defaults.
 * EventBus payment and expiry events re-read membership and re-run the reset setup.
 */
package com.ralrofen.discover.activity

import android.content.Intent
import android.graphics.Paint
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.helper.widget.Layer
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.JsonSyntaxException
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.BrowseLocationType
import com.ralrofen.common.data.SearchFilterManager
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.config.getMultiData
import com.ralrofen.common.data.config.includeValue
import com.ralrofen.common.data.entity.CityEntity
import com.ralrofen.common.data.entity.FilterEntity
import com.ralrofen.common.data.entity.LocationAndGPSEntity
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.db.LocationDatabase
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.dialog.ChooseRegionDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PremiumExpireEvent
import com.ralrofen.common.event.UpdateSearchFilterEvent
import com.ralrofen.common.manager.CustomLocationManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.discover.R
import com.ralrofen.discover.widget.FilterSpinner
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.action.DelayAction
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.genderToPlural
import com.ralrofen.libs.extend.int__2
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.permission.PermissionFactor
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.json.JsonUtil
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Holds two FilterEntity instances: the untouched snapshot and the edited copy. All filter state
 * lives in searchFilterEntity, and each UI callback mutates it directly.
 */
class SearchFilterActivity : BaseActivity() {

    /**
     * Read from the current user at construction, in onResume and in refreshUserState. Most
     * listeners check it before accepting a change.
     */
    var isGold = false
    /**
     * The working copy that every dialog callback and slider listener writes to. It is also the
     * object handed to SearchFilterManager on save.
     */
    lateinit var searchFilterEntity: FilterEntity
    /**
     * Snapshot of the stored filter taken in initFilterEntity. The shown code never writes to it,
     * so it stays the baseline for haveChange and saveFilterAndFinish.
     */
    private lateinit var oldSearchFilterEntity: FilterEntity

    /**
     * Label shown by any spinner whose value is empty, and by every premium spinner while the user
     * is not gold.
     */
    private var defaultNoPreference: String = string(com.ralrofen.common.R.string.filter_item_state_normal)

    private val fsSeeking by bind<FilterSpinner>(R.id.fs_seeking)
    private val fsSeekingRv by bind<RecyclerView>(R.id.recycler)
    private val fsResetAll by bind<TextView>(R.id.fs_reset_all)
    private val swPhotoOnly by bind<SwitchCompat>(R.id.sw_photo_only)
    private val fsIncome by bind<FilterSpinner>(R.id.fs_income)
    private val fsLivingWith by bind<FilterSpinner>(R.id.fs_living_with)
    private val tvHeightSelect by bind<TextView>(R.id.tv_height_select)
    private val rsbHeight by bind<RangeSeekBar>(R.id.rsb_height)
    private val fsReligion by bind<FilterSpinner>(R.id.fs_religion)
    private val fsEthnicity by bind<FilterSpinner>(R.id.fs_ethnicity)
    private val fsRelation by bind<FilterSpinner>(R.id.fs_relationship)
    private val fsSmoking by bind<FilterSpinner>(R.id.fs_smoking)
    private val fsDrinking by bind<FilterSpinner>(R.id.fs_drinking)
    private val fsChildren by bind<FilterSpinner>(R.id.fs_children)
    private val fsBodyType by bind<FilterSpinner>(R.id.fs_body_type)
    private val rsbAge by bind<RangeSeekBar>(R.id.rsb_age)
    private val tvIncomeTitle by bind<TextView>(R.id.tv_income_title)
    private val tvLivingWithTitle by bind<TextView>(R.id.tv_living_with_title)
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
    private val pbLocation by bind<ProgressBar>(R.id.pb_location)
    private val fsCountry by bind<FilterSpinner>(R.id.fsCountry)
    private val fsState by bind<FilterSpinner>(R.id.fsState)
    private val fsCity by bind<FilterSpinner>(R.id.fsCity)
    private val lyCountry by bind<Layer>(R.id.lyCountry)
    private val tvTitleUpgrade by bind<TextView>(R.id.tvTitleUpgrade)
    private val flPhotoOnly by bind<FrameLayout>(R.id.fl_photo_only)
    private val tvAgeRangeTip by bind<TextView>(R.id.tv_age_range_tip)
    private val tvLocationCurrentLocationLabel by bind<TextView>(R.id.tv_location_current_location_label)
    private val tvLocationRegionLabel by bind<TextView>(R.id.tv_location_region_label)
    private val tvLocationAnywhere by bind<TextView>(R.id.tv_location_anywhere)
    private val svRoot by bind<ScrollView>(R.id.sv_root)
    private lateinit var rightText: TextView

    /**
     * Height bounds recorded after initHeight has clamped and ordered them. haveChange compares
     * the current heights against these values, not against the snapshot.
     */
    private var oldMinHeight = 0
    private var oldMaxHeight = 0
    private var result: Long = 0

    companion object {
        private const val REQUEST_CODE_CHOOSE_MAP = 1001
    }

    /**
     * Runs during construction, after isGold's initializer, so the value already reflects the
     * current user when initView reads it.
     */
    init {
        val user = UserManager.getInstance().user
        isGold = user?.isGold() ?: false
    }

    /**
     * Used to check whether GPS is on, to request a location update, and to cancel pending work
     * when the user leaves current-location mode.
     */
    private val customLocationManager = CustomLocationManager(this)
    private val multiNum = TypeConfig.getInstance().typeMatchGender.data.size

    override fun getLayoutId(): Int {
        return R.layout.activity_search_filter
    }

    /**
     * rightText is assigned before the init calls because chooseLocationType (called from
     * initLocation) ends in updateResetStatus, which reads that lateinit view. initHeight sets
     * oldMinHeight and oldMaxHeight, so status checks made before it may compare against 0. The
     * final updateResetStatus in initReset recomputes the status once everything is in place.
     */
    override fun initView() {
        AnalysisHelper.logEvent("Browse_Filters_Page_View")
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { onBackPressed() }
        // Tapping the title scrolls the whole form back to the top.
        toolbar.center(getString(com.ralrofen.common.R.string.label_search_filters)).click { svRoot.scrollTo(0, 0) }
        rightText = toolbar.right(
            getString(com.ralrofen.libs.R.string.label_update),
            font = com.ralrofen.libs.R.font.hind_medium
        ).apply {
            // Update saves, and only enables once haveChange reports a difference.
            click { save() }
        }
        initSeeking()
        initAge()
        initLocation()
        initPhotoOnly()
        initIncome()
        initLivingWith()
        initHeight()
        initRelation()
        initReligion()
        initEthnicity()
        initSmoking()
        initDrinking()
        initChildren()
        initBodyType()
        initReset()
        // Subscribes onEvent and onExpireEvent. The matching unregister is in onDestroy.
        EventBusHelper.register(this)
    }

    override fun initBeforeSetContent() {
        super.initBeforeSetContent()
        // Every init method in initView reads the lateinit searchFilterEntity, so the copy has to
        // be created here first.
        initFilterEntity()
    }

    private fun initFilterEntity() {
        oldSearchFilterEntity = SearchFilterManager.getInstance().searchFilterEntity
        // Edits go to the copy, so the snapshot stays available for the change checks.
        searchFilterEntity = oldSearchFilterEntity.copy()
    }

    //初始化重置
    private fun initReset() {
        // Text for the upgrade banner above the premium filters.
        var premium =
            string(com.ralrofen.common.R.string.following_premium_members_only) + " " + string(R.string.premium_filter_suggest)
        tvTitleUpgrade.text = premium
        // Reset-all is a gold feature. Non-gold users are sent to the upgrade screen and nothing
        // is cleared.
        fsResetAll.click {
            if (!isGold) {
                showUpgradeDialog("Filter_Reset_All")
                return@click
            }
            reset()
            ToastUtils.textToast("Your filters have been reset.", level = ToastUtils.TOAST_LEVEL_SUCCESS)
            updateResetStatus()
        }

        // For non-gold users the premium fields are forced back to defaults every time this runs,
        // including from refreshUserState after membership expires.
        if (!isGold) {
            reset()
        }
        updateResetStatus()
    }

    /**
     * Clears the premium fields to 0 (no preference) and sets height to the full range: the first
     * and last keys of typeHeight. Seeking, age, location and distance are left alone. Each
     * cleared spinner is relabeled with defaultNoPreference.
     */
    private fun reset() {
        var typeEntities = TypeConfig.getInstance().typeHeight
        var maxKey = typeEntities.data.last().key
        var minKey = typeEntities.data.get(0).key
        swPhotoOnly.isChecked = false
        searchFilterEntity.photo = 0
        searchFilterEntity.religion = 0
        searchFilterEntity.marital = 0
        searchFilterEntity.ethnicity = 0
        searchFilterEntity.smoke = 0
        searchFilterEntity.drink = 0
        searchFilterEntity.children = 0
        searchFilterEntity.bodyType = 0
        searchFilterEntity.minHeight = minKey.toInt()
        searchFilterEntity.maxHeight = maxKey.toInt()
        // Takes the sort setting from the stored filter in SearchFilterManager, or from
        // normalSortEntity when that is null.
        searchFilterEntity.filterSortEntity = SearchFilterManager.getInstance().searchFilterEntity.filterSortEntity ?: SearchFilterManager.getInstance().normalSortEntity
        fsReligion.setContent(defaultNoPreference)
        // The slider works in customHeightKey units while the filter stores entry keys, so the
        // entries for both bounds are looked up first.
        var minEntity =
            typeEntities.data.firstOrNull { it.key.toInt() == searchFilterEntity.minHeight }
        var maxEntity =
            typeEntities.data.firstOrNull { it.key.toInt() == searchFilterEntity.maxHeight }
        // If either bound has no matching entry, the slider is left where it was and only the text
        // below is updated.
        if (minEntity != null && maxEntity != null) {
            rsbHeight.setProgress(minEntity.customHeightKey.toFloat(), maxEntity.customHeightKey.toFloat())
        }
        tvHeightSelect.text =
            typeEntities.getValueByKey(searchFilterEntity.minHeight.toLong()) + " - " + typeEntities.getValueByKey(
                searchFilterEntity.maxHeight.toLong()
            )
        fsRelation.setContent(defaultNoPreference)
        fsEthnicity.setContent(defaultNoPreference)
        fsSmoking.setContent(defaultNoPreference)
        fsDrinking.setContent(defaultNoPreference)
        fsChildren.setContent(defaultNoPreference)
        fsBodyType.setContent(defaultNoPreference)
        // Income and living-with are only cleared when their feature flags are on, matching
        // whether initIncome and initLivingWith set those spinners up.
        if (boolean_(com.ralrofen.common.R.bool.is_filter_income_showing)) {
            searchFilterEntity.income = 0
            fsIncome.setContent(defaultNoPreference)
        }
        if (boolean_(com.ralrofen.common.R.bool.need_living_with)) {
            searchFilterEntity.livingWith = 0
            fsLivingWith.setContent(defaultNoPreference)
        }
    }

    /**
     * seeking may combine several genders. getValueListByKey returns their names, joinToString
     * joins them with ", ", and the result is made plural for the label.
     */
    private fun showSeeking() {
        val typeMatchGender = TypeConfig.getInstance().typeMatchGender
        fsSeeking.setContent(
            typeMatchGender.getValueListByKey(searchFilterEntity.seeking).joinToString { it }.genderToPlural()
        )
    }

    //性别
    private fun initSeeking() {
        showSeeking()
        // The callback stores the chosen key and redraws the label. It then re-runs
        // checkShowIncome, because income can be hidden depending on the seeking value.
        fsSeeking.click {
            BottomSelectedDialog(
                this,
                TypeConfig.getInstance().typeMatchGender,
                searchFilterEntity.seeking,
                false,
                TypeConfig.getInstance().typeMatchGender.data.size,
                getString(com.ralrofen.common.R.string.bottom_selected_muti),
                getString(com.ralrofen.common.R.string.label_seeking),
                selectCallback = {
                    searchFilterEntity.seeking = it
                    showSeeking()
                    checkShowIncome()
                    updateResetStatus()
                },
            ).show()
        }
    }

    //年龄
    private fun initAge() {
        // The age bounds come from integer resources. The stored ages are normalized before the
        // slider is drawn.
        val rangeMin = int__2(com.ralrofen.common.R.integer.match_age_min)
        val rangeMax = int__2(com.ralrofen.common.R.integer.match_age_max)
        val minInterval = rsbAge.minInterval

        // An out-of-range minimum resets to the lower bound, and an out-of-range maximum to the
        // upper bound.
        if (searchFilterEntity.minAge !in rangeMin..rangeMax) {
            searchFilterEntity.minAge = rangeMin
        }
        if (this.searchFilterEntity.maxAge !in rangeMin..rangeMax) {
            this.searchFilterEntity.maxAge = rangeMax
        }
        // Inverted bounds are swapped, so minAge is never above maxAge.
        if (this.searchFilterEntity.minAge > this.searchFilterEntity.maxAge) {
            val temp = this.searchFilterEntity.minAge
            this.searchFilterEntity.minAge = this.searchFilterEntity.maxAge
            this.searchFilterEntity.maxAge = temp
        }
        // Enforces the slider's minInterval gap. Example with bounds 18..99 and minInterval 4:
        // ages 97..98 leave only 1 year above the max, so min becomes 98-4=94. Ages 30..31 instead
        // push max up to 34.
        if (searchFilterEntity.maxAge.minus(searchFilterEntity.minAge) < minInterval) {
            if (rangeMax - this.searchFilterEntity.maxAge < minInterval) {
                // minInterval is a Float, so the difference is converted back to Int.
                this.searchFilterEntity.minAge = (this.searchFilterEntity.maxAge - minInterval).toInt()
            } else {
                this.searchFilterEntity.maxAge = (this.searchFilterEntity.minAge + minInterval).toInt()
            }
        }
        // The seek bar and the text label both take the normalized values.
        rsbAge.setProgress(searchFilterEntity.minAge.toFloat(), searchFilterEntity.maxAge.toFloat())
        rsbAge.setIndicatorTextDecimalFormat("0")
        tvAge.text = "${searchFilterEntity.minAge} - ${searchFilterEntity.maxAge}"
        rsbAge.setOnRangeChangedListener(object : OnRangeChangedListener {

            // Remembers which side of the 4-year threshold the last drag was on, so the tip only
            // flashes when the range first narrows.
            private var lastOverAgeFlag = false
            // Only user drags change the filter. A NaN thumb value falls back to the matching
            // range bound, and other values are rounded to whole years.
            override fun onRangeChanged(view: RangeSeekBar?, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                if (isFromUser) {
                    if (leftValue.isNaN()) searchFilterEntity.minAge = rangeMin
                    else searchFilterEntity.minAge = leftValue.roundToInt()
                    if (rightValue.isNaN()) searchFilterEntity.maxAge = rangeMax
                    else searchFilterEntity.maxAge = rightValue.roundToInt()
                    tvAge.text = "${searchFilterEntity.minAge} - ${searchFilterEntity.maxAge}"

                    // Example: moving from 30-35 (gap 5) to 30-34 (gap 4) sets the flag and shows
                    // the tip for 800 ms. Dragging on to 30-33 shows nothing new. Widening to
                    // 30-36 clears the flag so the tip can show again.
                    val overAgeFlag = searchFilterEntity.maxAge - searchFilterEntity.minAge <= 4
                    if (lastOverAgeFlag != overAgeFlag) {
                        if (overAgeFlag) {
                            tvAgeRangeTip.visible()
                            LifecycleHandler(this@SearchFilterActivity).postDelayed({
                                tvAgeRangeTip.gone()
                            }, 800)
                        }
                        lastOverAgeFlag = overAgeFlag
                    }

                    updateResetStatus()
                }
            }

            override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
            }

            override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
            }
        })
    }

    //地址
    private fun initLocation() {
        // Region and current-location widgets are prepared before chooseLocationType applies the
        // stored type. isEventFlag is false so the early return for an unchanged type does not
        // skip this first drawing.
        initRegion()
        initCurrentLocation()
        chooseLocationType(searchFilterEntity.locationType, false)
        // This view is shown only to non-gold users, and tapping it leads to the upgrade screen.
        ivCurrentLocationIcon.visible(!isGold)
        clicks(listOf(cbAnywhere, tvLocationAnywhere)) {
            chooseLocationType(BrowseLocationType.ANYWHERE)
        }
        clicks(listOf(cbRegion, tvLocationRegionLabel)) {
            chooseLocationType(BrowseLocationType.REGION)
        }
        // Current location needs gold. Non-gold taps open the upgrade screen and the location type
        // stays unchanged.
        clicks(listOf(cbCurrentLocation, tvLocationCurrentLocationLabel, ivCurrentLocationIcon)) {
            if (!isGold) {
                goUpgrade("PAYMENT_BANNER_INDEX_FILTER", openFrom = "Discover_Filters_Current_Location")
                return@clicks
            }
            chooseLocationType(BrowseLocationType.CURRENT_LOCATION)
        }
    }

    private fun initRegion() {
        // Draws the stored region without asking the server for cities.
        showLocationContent(false)
        fsCountry.click {
            showChooseLocationDialog(0)
        }

        // A state can only be picked once a country is set, and a city only once a state is set.
        // Otherwise the tap is ignored.
        fsState.click {
            //没有国家，不够选择州
            if (searchFilterEntity.countryId.isEmpty()) {
                return@click
            }
            showChooseLocationDialog(1)
        }

        fsCity.click {
            //没有州，不够选择城乡
            if (searchFilterEntity.stateId.isEmpty()) {
                return@click
            }
            showChooseLocationDialog(2)
        }
    }

    //显示region的地址
    private fun showLocationContent(reLoadStateAndCity: Boolean) {
        // Redraws the country, state and city spinners from the working copy. When
        // reLoadStateAndCity is true it may also query whether the chosen state has cities.
        val locationDao = LocationDatabase.getInstance().locationDao()
        run {
            val country: String
            if (searchFilterEntity.country.isEmpty()) {
                fsState.gone()
                country = string(com.ralrofen.common.R.string.label_none)
            } else {
                // Blocks on the local database lookup of states for the country. The state spinner
                // is shown only if that country has any states.
                runBlocking {
                    val states = locationDao.getStates(searchFilterEntity.countryId)
                    if (states.isEmpty()) fsState.gone() else fsState.visible()
                }
                country = searchFilterEntity.country
            }
            fsCountry.setContent(country)
        }
        run {
            // An empty state shows the all-states label.
            val state = if (TextUtils.isEmpty(searchFilterEntity.state)) {
                string(com.ralrofen.common.R.string.all_states)
            } else searchFilterEntity.state
            fsState.setContent(state)
        }
        // Without the city feature the city spinner is hidden, and the layer references only state
        // and country, so it groups just those two.
        var needCity = boolean_(com.ralrofen.common.R.bool.search_filter_need_city)
        if (!needCity) {
            fsCity.gone()
            lyCountry.setReferencedIds(intArrayOf(R.id.fsState, R.id.fsCountry))
            return
        }
        run {
            if (!TextUtils.isEmpty(searchFilterEntity.state)) {
                // A stateId of "-2" hides the city spinner.
                if (searchFilterEntity.stateId == "-2") {
                    fsCity.gone()
                } else {
                    // Only the state dialog passes true (type == 1). The city spinner's visibility
                    // is then decided by getCityInfo's server result instead of being shown
                    // straight away.
                    if (reLoadStateAndCity) {
                        getCityInfo()
                    } else {
                        fsCity.visible()
                    }
                }
            } else {
                fsCity.gone()
            }

            val city = if (!TextUtils.isEmpty(searchFilterEntity.city)) {
                searchFilterEntity.city
            } else {
                // getCityInfo sets cityId to "-1" for a state without cities, so the spinner stays
                // hidden when the region is redrawn later.
                if (searchFilterEntity.cityId == "-1") {
                    fsCity.gone()
                }
                string(com.ralrofen.common.R.string.all_cities)
            }
            fsCity.setContent(city)
        }
    }


    /**
     * 加载所选州的城市列表，没有城市时隐藏城市选择
     */
    private fun getCityInfo() {
        // The state spinner shows a loading state and is disabled while the city list is fetched,
        // so another state cannot be picked mid-request.
        fsState.setIsLoading(true)
        fsState.isEnabled = false
        ApiService.getApi().getCityList(
            searchFilterEntity.stateId
        ).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<List<CityEntity>>(
                onSuccess = {
                    if (it.isEmpty()) {
                        fsCity.gone()
                        searchFilterEntity.city = ""
                        searchFilterEntity.cityId = "-1"
                    } else {
                        fsCity.visible()
                    }
                },
                onError = { },
                onComplete = {
                    fsState.setIsLoading(false)
                    fsState.isEnabled = true
                }
            ))
    }

    /**
     * 选择国家, 选择州, 选择城市
     */
    private fun showChooseLocationDialog(type: Int) {
        // The type comes from the three spinners: 0 for country, 1 for state, 2 for city. The
        // dialog gets the current region, and its callback overwrites all six region fields with
        // whatever it returns.
        var dialog = ChooseRegionDialog(
            this,
            type,
            LocationEntity(
                city = searchFilterEntity.city,
                cityId = searchFilterEntity.cityId,
                country = searchFilterEntity.country,
                countryId = searchFilterEntity.countryId,
                state = searchFilterEntity.state,
                stateId = searchFilterEntity.stateId
            ),
            iCallBack = {
                searchFilterEntity.countryId = it.countryId
                searchFilterEntity.country = it.country
                searchFilterEntity.stateId = it.stateId
                searchFilterEntity.state = it.state
                searchFilterEntity.cityId = it.cityId
                searchFilterEntity.city = it.city
                showLocationContent(type == 1)
                updateResetStatus()
            })
        dialog.show()
    }


    private fun initCurrentLocation() {
        // The distance slider is set up before the current-location text, since both sit inside
        // the current-location block.
        initDistance()
        clicks(listOf(tvLocationCurrentLocation, tvUpdateLocation)) {
            // Gold users open the map chooser with the current coordinates. Non-gold users go to
            // the upgrade screen.
            if (isGold) {
                // The map gets the current point as JSON; the chosen place comes back in
                // onActivityResult.
                go("/common/chooseMap", this, REQUEST_CODE_CHOOSE_MAP) {
                    // The same extra key is read back in onActivityResult to get the chosen place.
                    withString("RESULT_CURRENT_LOCATION_STR", JsonUtil.toJson(LocationAndGPSEntity(searchFilterEntity.latitude, searchFilterEntity.longitude)))
                }
            } else {
                goUpgrade("PAYMENT_BANNER_INDEX_FILTER", openFrom = "Discover_Filters_Current_Location")
            }
        }

        tvUpdateLocation.paint.flags = Paint.UNDERLINE_TEXT_FLAG//下划线
        tvUpdateLocation.paint.isAntiAlias = true//抗锯齿

        // A saved location counts only when both coordinates are nonzero and an address text
        // exists. Otherwise the user's profile address is shown. A coordinate of exactly 0.0 is
        // treated as no location.
        if (searchFilterEntity.latitude != 0.0 && searchFilterEntity.longitude != 0.0 && !TextUtils.isEmpty(searchFilterEntity.currentLocationStr)) {
            tvLocationCurrentLocation.text = searchFilterEntity.currentLocationStr
        } else {
            tvLocationCurrentLocation.text = UserManager.getInstance().user?.curLocation?.curAddress
        }
        // The update link only appears when there is an address to update.
        tvUpdateLocation.visible(tvLocationCurrentLocation.text.isNotBlank())
    }

    /**
     * Slider positions are indexes into the keys of typeFilterDistance, and the labels are the
     * values with " miles" removed. Example: "10 miles", "25 miles", "50 miles" give labels 10,
     * 25, 50, range 0..2 with 2 steps, and the center label "25".
     */
    private fun initDistance() {
        val typeConfig = TypeConfig.getInstance().typeFilterDistance
        tvDistanceLabel.text = getString(
            com.ralrofen.common.R.string.matches_within_s, typeConfig.getValueByKey(searchFilterEntity.distance.toLong())
                .lowercase(Locale.ROOT)
        )
        val milesList: List<String> = typeConfig.valueList
        val distanceList: List<Long> = typeConfig.keyList
        val valueList = ArrayList<String>()
        for (mile in milesList) {
            val index = mile.indexOf(" miles")
            valueList.add(if (index > 0) mile.substring(0, index) else mile)
        }
        val selectedIndex = distanceList.indexOf(searchFilterEntity.distance.toLong())
        rsbDistance.setRange(0f, valueList.size - 1f)
        rsbDistance.setProgress(selectedIndex.toFloat())
        rsbDistance.setSteps(valueList.size - 1)
        tvDistanceStart.text = valueList.first()
        tvDistanceEnd.text = valueList.last()
        // The center label is set only for an odd number of options, where one value sits exactly
        // in the middle.
        if (valueList.size % 2 > 0) tvDistanceCenter.text = valueList[valueList.size / 2]
        rsbDistance.setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(view: RangeSeekBar?, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                // Non-gold drags never change the filter.
                if (!isGold) {
                    return
                }
                // The rounded thumb position is the index into distanceList, and the key at that
                // index is stored as the distance.
                val roundToInt = leftValue.roundToInt()
                val value = distanceList[roundToInt]
                searchFilterEntity.distance = value.toInt()
                tvDistanceLabel.text =
                    getString(com.ralrofen.common.R.string.matches_within_s, typeConfig.getValueByKey(searchFilterEntity.distance.toLong()).lowercase(Locale.ROOT))
                updateResetStatus()
            }

            override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
                // selectedIndex is the position captured when the screen opened. Non-gold users
                // are snapped back to it on touch start and touch end, and the upgrade screen
                // opens on release.
                if (!isGold) {
                    rsbDistance.setProgress(selectedIndex.toFloat())
                }
            }

            override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
                if (!isGold) {
                    showUpgradeDialog("Filter_Mile")
                    rsbDistance.setProgress(selectedIndex.toFloat())
                }
            }
        })
    }

    /**
     * 选择当前的定位选
     */
    private fun chooseLocationType(locationType: BrowseLocationType, isEventFlag: Boolean = true) {
        // A tap on the already-selected type does nothing. Calls with isEventFlag false always
        // re-apply the type, as on first draw and on the permission fallback.
        if (locationType == searchFilterEntity.locationType && isEventFlag) return
        // The region layer is visible only in REGION mode. Its content is redrawn whenever it
        // becomes visible.
        lyCountry.visibility = if (locationType == BrowseLocationType.REGION) {
            View.VISIBLE
        } else {
            View.GONE
        }

        if (lyCountry.visibility == View.VISIBLE) {
            showLocationContent(false)
        }

        // The address text is tappable only in current-location mode. Other modes also clear its
        // paint flags.
        if (locationType == BrowseLocationType.CURRENT_LOCATION) {
            tvLocationCurrentLocation.isEnabled = true
            tvLocationCurrentLocation.paint.setAntiAlias(true)
        } else {
            tvLocationCurrentLocation.isEnabled = false
            tvLocationCurrentLocation.paint.flags = 0
        }
        tvUpdateLocation.visible(if (locationType == BrowseLocationType.CURRENT_LOCATION) tvLocationCurrentLocation.text.isNotBlank() else false)
        // With a saved location, it is shown at once and the distance controls appear.
        if (locationType == BrowseLocationType.CURRENT_LOCATION) {
            //判断是否有当前位置
            if (searchFilterEntity.latitude != 0.0 && searchFilterEntity.longitude != 0.0 && !TextUtils.isEmpty(searchFilterEntity.currentLocationStr)) {
                tvLocationCurrentLocation.text = searchFilterEntity.currentLocationStr
                clDistance.visible()
            } else {
                // With GPS off this returns before the type is stored, so the selected mode and
                // check marks stay as they were.
                if (!customLocationManager.isGpsOn()) return
                // Asks for coarse and fine location. The factor's callback switches back to
                // ANYWHERE and shows the enable-location dialog. The action shows the distance
                // controls and a progress bar while a fresh location is requested.
                DelayAction.getInstance()
                    .addFactor(PermissionFactor(this, mutableListOf("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"), {
                        chooseLocationType(BrowseLocationType.ANYWHERE, false)
                        CustomAlertDialog(
                            context = this,
                            title = getString(com.ralrofen.common.R.string.enable_location),
                            content = getString(com.ralrofen.common.R.string.location_request_content),
                            rightText = getString(com.ralrofen.common.R.string.ALLOW_ACCESS),
                            leftText = getString(com.ralrofen.common.R.string.maybe_later).uppercase(Locale.getDefault()),
                            rightFont = com.ralrofen.libs.R.font.mm_hind_medium,
                            leftBtnColor = com.ralrofen.common.R.color.color_666666,
                            rightBtnColor = com.ralrofen.common.R.color.text_theme,
                            leftAction = { },
                            rightAction = {
                                onAllowAccess()
                            }
                        ).show()
                    }, false))
                    .setAction {
                        clDistance.visible()
                        pbLocation.visible()
                        // The result hides the progress bar and is passed to
                        // updateCurrentLocation, which also handles a null location.
                        customLocationManager.updateLocation({ locationAndGPSEntity ->
                            pbLocation.gone()
                            updateCurrentLocation(locationAndGPSEntity)
                        }, false, showDialog = false)
                    }
                    .execute()
            }
        } else {
            // Leaving current-location mode hides the distance controls and cancels any location
            // request still running.
            clDistance.gone()
            pbLocation.gone()
            customLocationManager.cancelAll()
        }
        // The type is stored and exactly one of the three check marks is activated.
        searchFilterEntity.locationType = locationType
        cbAnywhere.isActivated = locationType == BrowseLocationType.ANYWHERE
        cbRegion.isActivated = locationType == BrowseLocationType.REGION
        cbCurrentLocation.isActivated = locationType == BrowseLocationType.CURRENT_LOCATION
        updateResetStatus()
    }

    private fun onAllowAccess() {
        chooseLocationType(BrowseLocationType.ANYWHERE, false)
    }

    private fun initPhotoOnly() {
        // The photo-only row is hidden when the extended-search flag is on.
        flPhotoOnly.visible(!boolean_(com.ralrofen.common.R.bool.apply_ext_search))
        var photoOnlyCheck = false
        // Non-gold users always see the switch off, whatever the stored photo value is.
        if (isGold) {
            photoOnlyCheck = searchFilterEntity.photo == 1
        }
        swPhotoOnly.isChecked = photoOnlyCheck
        // When a non-gold user turns the switch on, it is turned off again. That re-enters this
        // listener with false, which stores photo 0 and refreshes the status, then the upgrade
        // screen opens.
        swPhotoOnly.setOnCheckedChangeListener { _, isChecked ->
            AnalysisHelper.logEvent("Discover_Filters_For_only_Photo_only")
            if (isChecked) {
                if (isGold) {
                    searchFilterEntity.photo = 1
                } else {
                    swPhotoOnly.isChecked = false
                    showUpgradeDialog("Filter_Photo_Only")
                }
            } else {
                searchFilterEntity.photo = 0
            }
            updateResetStatus()
        }
    }

    /**
     * The income spinner and dialog are wired only when the income feature flag is on. Visibility
     * is then decided by checkShowIncome.
     */
    private fun initIncome() {
        if (boolean_(com.ralrofen.common.R.bool.is_filter_income_showing)) {
            showIncome()
            showIncome()
            fsIncome.click {
                var typeIncome = TypeConfig.getInstance().typeIncome
                BottomSelectedDialog(
                    this,
                    typeIncome,
                    searchFilterEntity.income,
                    false,
                    typeIncome.data.size,
                    typeIncome.getValueByKey(searchFilterEntity.income),
                    typeIncome.getValueByKey(searchFilterEntity.income),
                    selectCallback = {
                        searchFilterEntity.income = it
                        showIncome()
                        updateResetStatus()
                    },
                ).show()
            }
        }
        checkShowIncome()
    }

    /**
     * Rewrites the labels of the shared typeIncome list through changeData before looking up the
     * current value. Dialogs opened later therefore show the same labels. Non-gold users and
     * unmatched keys see defaultNoPreference.
     */
    internal fun showIncome() {
        val typeConfig = TypeConfig.getInstance().typeIncome
        typeConfig.data = changeData(typeConfig.data)
        val typeConfig2 = TypeConfig.getInstance().typeIncome
        val income = typeConfig2.getValueByKey(searchFilterEntity.income)
        fsIncome.setContent(if (!isGold || income.isEmpty()) defaultNoPreference else income)
    }

    /**
     * Overwrites the value of matching entries in place and returns the same list. Entries with
     * other keys keep their label. Example: the entry with key 4 gets "$75k+". Running it again
     * gives the same result.
     */
    fun changeData(incomeEntityList: List<TypeEntity>): List<TypeEntity> {
        for (t in incomeEntityList) {
            when (t.key) {
                2L -> {
                    t.value = "$25k+"
                }
                3L -> {
                    t.value = "$50k+"
                }
                4L -> {
                    t.value = "$75k+"
                }
                5L -> {
                    t.value = "$100k+"
                }
                6L -> {
                    t.value = "$150K+"
                }
                23L -> {
                    t.value = "$300k+"
                }
                24L -> {
                    t.value = "$350k+"
                }
                25L -> {
                    t.value = "$500k+"
                }
                26L -> {
                    t.value = "$750k+"
                }
                27L -> {
                    t.value = "$1m+"
                }
                28L -> {
                    t.value = "$5m+"
                }
                29L -> {
                    t.value = "$10m+"
                }
                30L -> {
                    t.value = "$50m+"
                }
                else -> {

                }
            }

        }
        return incomeEntityList
    }

    /**
     * Income shows when its flag is on. If gender_skips_income is also on, it is hidden whenever
     * the seeking value counts as female in TypeConfig. It runs at start and after each seeking
     * change.
     */
    fun checkShowIncome() {
        var showIncome = boolean_(com.ralrofen.common.R.bool.is_filter_income_showing)
        if (showIncome && boolean_(com.ralrofen.common.R.bool.gender_skips_income)) {
            showIncome = !TypeConfig.getInstance().isFemale(searchFilterEntity.seeking.toInt())
        }
        tvIncomeTitle.visible(showIncome)
        fsIncome.visible(showIncome)
    }

    /**
     * Uses the first typeHeight key as the minimum and the last as the maximum. A stored bound
     * outside that span resets to the nearer end of the list. A 0 stored by deleteMinAndMaxHeight
     * for "no limit" therefore comes back as the full range.
     */
    private fun initHeight() {
        var typeEntities = TypeConfig.getInstance().typeHeight
        var maxKey = typeEntities.data.last().key
        var minKey = typeEntities.data.get(0).key

        if (searchFilterEntity.minHeight < minKey || searchFilterEntity.minHeight > maxKey) {
            searchFilterEntity.minHeight = minKey.toInt()
        }
        if (searchFilterEntity.maxHeight < minKey || searchFilterEntity.maxHeight > maxKey) {
            searchFilterEntity.maxHeight = maxKey.toInt()
        }
        // Inverted bounds are swapped, so minHeight never exceeds maxHeight.
        if (searchFilterEntity.minHeight > searchFilterEntity.maxHeight) {
            val temp = searchFilterEntity.maxHeight
            searchFilterEntity.maxHeight = searchFilterEntity.minHeight
            searchFilterEntity.minHeight = temp
        }
        // Recorded after normalization, so the clamping above is not treated as a user change in
        // haveChange.
        oldMinHeight = searchFilterEntity.minHeight
        oldMaxHeight = searchFilterEntity.maxHeight

        var minEntity =
            typeEntities.data.firstOrNull { it.key.toInt() == searchFilterEntity.minHeight }
        var maxEntity =
            typeEntities.data.firstOrNull { it.key.toInt() == searchFilterEntity.maxHeight }
        if (minEntity != null && maxEntity != null) {
            rsbHeight.setProgress(minEntity.customHeightKey.toFloat(), maxEntity.customHeightKey.toFloat())
        }

        rsbHeight.setOnRangeChangedListener(object : OnRangeChangedListener {
            // Slider values are customHeightKey numbers and are mapped back to the matching entry
            // key. If no entry matches the rounded value, that bound keeps its previous key. A NaN
            // value falls back to the end of the range.
            override fun onRangeChanged(view: RangeSeekBar?, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                if (isFromUser) {
                    if (isGold) {
                        if (!leftValue.isNaN()) {
                            var ml =
                                typeEntities.data.firstOrNull { it.customHeightKey == leftValue.roundToInt() }
                            if (ml != null) {
                                searchFilterEntity.minHeight = ml.key.toInt()
                            }
                        } else {
                            searchFilterEntity.minHeight = minKey.toInt()
                        }
                        if (!rightValue.isNaN()) {
                            var mr =
                                typeEntities.data.firstOrNull { it.customHeightKey == rightValue.roundToInt() }
                            if (mr != null) {
                                searchFilterEntity.maxHeight = mr.key.toInt()
                            }
                        } else {
                            searchFilterEntity.maxHeight = maxKey.toInt()
                        }
                        showHeight(typeEntities)
                    } else {
                        if (minEntity != null && maxEntity != null) {
                            rsbHeight.setProgress(minEntity.customHeightKey.toFloat(), maxEntity.customHeightKey.toFloat())
                        }
                        showUpgradeDialog("Filter_Height")
                    }
                    updateResetStatus()
                }
            }

            override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
            }

            override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
            }
        })
        showHeight(typeEntities)
    }

    /**
     * Builds the "min - max" text from the labels of the two stored keys.
     */
    private fun showHeight(typeEntities: TypeEntityList) {
        tvHeightSelect.text =
            typeEntities.getValueByKey(searchFilterEntity.minHeight.toLong()) + " - " + typeEntities.getValueByKey(searchFilterEntity.maxHeight.toLong())
    }

    private fun initRelation() {
        showRelation()
        showRelation()
        // marital is stored as an Int, so it is widened to Long for the dialog and narrowed back
        // in the callback.
        fsRelation.click {
            var typeMarital = TypeConfig.getInstance().typeMarital
            BottomSelectedDialog(
                this,
                typeMarital,
                searchFilterEntity.marital.toLong(),
                false,
                typeMarital.data.size,
                "",
                "",
                selectCallback = {
                    searchFilterEntity.marital = it.toInt()
                    showRelation()
                    updateResetStatus()
                },
            ).show()
        }
    }

    /**
     * The stored key may hold several selections. getValueListByKey returns their labels and
     * getMultiData joins them into one text. Non-gold users or an empty result show the
     * no-preference label. The other show methods follow the same rule.
     */
    internal fun showRelation() {
        var typeMarital = TypeConfig.getInstance().typeMarital
        val multiData = typeMarital.getValueListByKey(searchFilterEntity.marital.toLong()).getMultiData()
        fsRelation.setContent(if (!isGold || multiData.isEmpty()) defaultNoPreference else multiData)
    }

    private fun initReligion() {
        showReligion()
        showReligion()
        // Same pattern as the other single-field dialogs: store the chosen key, redraw the label,
        // refresh the Update button.
        fsReligion.click {
            var typeReligion = TypeConfig.getInstance().typeReligion
            BottomSelectedDialog(
                this,
                typeReligion,
                searchFilterEntity.religion,
                false,
                typeReligion.data.size,
                "",
                "",
                selectCallback = {
                    searchFilterEntity.religion = it
                    showReligion()
                    updateResetStatus()
                },
            ).show()
        }
    }

    internal fun showReligion() {
        var typeReligion = TypeConfig.getInstance().typeReligion
        val multiData = typeReligion.getValueListByKey(searchFilterEntity.religion).getMultiData()
        fsReligion.setContent(if (!isGold || multiData.isEmpty()) defaultNoPreference else multiData)
    }

    private fun initEthnicity() {
        showEthnicity()
        showEthnicity()
        fsEthnicity.click {
            var typeEthnicity = TypeConfig.getInstance().typeEthnicity
            BottomSelectedDialog(
                this,
                typeEthnicity,
                searchFilterEntity.ethnicity,
                false,
                typeEthnicity.data.size,
                "",
                "",
                selectCallback = {
                    searchFilterEntity.ethnicity = it
                    showEthnicity()
                    updateResetStatus()
                },
            ).show()
        }
    }

    internal fun showEthnicity() {
        var typeEthnicity = TypeConfig.getInstance().typeEthnicity
        val multiData = typeEthnicity.getValueListByKey(searchFilterEntity.ethnicity).getMultiData()
        fsEthnicity.setContent(if (!isGold || multiData.isEmpty()) defaultNoPreference else multiData)
    }

    private fun initLivingWith() {
        // Living-with is shown and wired only when need_living_with is on. Its options come from
        // typeDisability.
        if (boolean_(com.ralrofen.common.R.bool.need_living_with)) {
            fsLivingWith.visible()
            tvLivingWithTitle.visible()
            showLivingWith()
            showLivingWith()
            fsLivingWith.click {
                var typeDisability = TypeConfig.getInstance().typeDisability
                BottomSelectedDialog(
                    this,
                    typeDisability,
                    searchFilterEntity.livingWith,
                    false,
                    typeDisability.data.size,
                    "",
                    "",
                    selectCallback = {
                        searchFilterEntity.livingWith = it
                        showLivingWith()
                        updateResetStatus()
                    },
                ).show()
            }
        } else {
            fsLivingWith.gone()
            tvLivingWithTitle.gone()
        }
    }

    internal fun showLivingWith() {
        var typeDisability = TypeConfig.getInstance().typeDisability
        val multiData = typeDisability.getValueListByKey(searchFilterEntity.livingWith).getMultiData()
        fsLivingWith.setContent(if (!isGold || multiData.isEmpty()) defaultNoPreference else multiData)
    }

    /**
     * Public so that onBodyTypeSelected can redraw the label after each choice.
     */
    fun showBodyType() {
        var typeBodyType = TypeConfig.getInstance().typeBody
        val multiData = typeBodyType.getValueListByKey(searchFilterEntity.bodyType).getMultiData()
        fsBodyType.setContent(if (!isGold || multiData.isEmpty()) defaultNoPreference else multiData)
    }

    private fun initBodyType() {
        showBodyType()
        // Unlike the other dialogs, this one passes true as its fourth argument. The analytics
        // event is logged after the dialog opens.
        fsBodyType.click {
            BottomSelectedDialog(
                this@SearchFilterActivity,
                TypeConfig.getInstance().typeBody,
                searchFilterEntity.bodyType,
                true,
                TypeConfig.getInstance().typeBody.data.size,
                getString(com.ralrofen.common.R.string.bottom_selected_muti),
                getString(com.ralrofen.common.R.string.label_body_type),
                selectCallback = {
                    onBodyTypeSelected(it)
                },
            ).show()
            AnalysisHelper.logEvent("Discover_Filters_For_Body")
        }
    }

    /**
     * Stores the selected key and refreshes the label and the Update button.
     */
    private fun onBodyTypeSelected(it: Long) {
        searchFilterEntity.bodyType = it
        this@SearchFilterActivity.showBodyType()
        this@SearchFilterActivity.updateResetStatus()
    }

    private fun initChildren() {
        showChildren()
        showChildren()
        // The children dialog reads and writes the children key on the working copy.
        fsChildren.click {
            var typeChildren = TypeConfig.getInstance().typeHaveChildren
            BottomSelectedDialog(
                this,
                typeChildren,
                searchFilterEntity.children,
                false,
                typeChildren.data.size,
                "",
                "",
                selectCallback = {
                    searchFilterEntity.children = it
                    showChildren()
                    updateResetStatus()
                },
            ).show()
        }
    }

    internal fun showChildren() {
        var typeChildren = TypeConfig.getInstance().typeHaveChildren
        val multiData = typeChildren.getValueListByKey(searchFilterEntity.children).getMultiData()
        fsChildren.setContent(if (!isGold || multiData.isEmpty()) defaultNoPreference else multiData)
    }

    private fun initSmoking() {
        showSmoking()
        showSmoking()
        // The smoking dialog stores the chosen key into smoke.
        fsSmoking.click {
            var typeConfig = TypeConfig.getInstance().typeSmoke
            BottomSelectedDialog(
                this,
                typeConfig,
                searchFilterEntity.smoke,
                false,
                typeConfig.data.size,
                "",
                "",
                selectCallback = {
                    searchFilterEntity.smoke = it
                    showSmoking()
                    updateResetStatus()
                },
            ).show()
        }
    }

    internal fun showSmoking() {
        var typeConfig = TypeConfig.getInstance().typeSmoke
        val multiData = typeConfig.getValueListByKey(searchFilterEntity.smoke).getMultiData()
        fsSmoking.setContent(if (!isGold || multiData.isEmpty()) defaultNoPreference else multiData)
    }

    private fun initDrinking() {
        showDrinking()
        showDrinking()
        // The drinking dialog stores the chosen key into drink.
        fsDrinking.click {
            var typeConfig = TypeConfig.getInstance().typeDrink
            BottomSelectedDialog(
                this,
                typeConfig,
                searchFilterEntity.drink,
                false,
                typeConfig.data.size,
                "",
                "",
                selectCallback = {
                    searchFilterEntity.drink = it
                    showDrinking()
                    updateResetStatus()
                },
            ).show()
        }
    }

    internal fun showDrinking() {
        var typeConfig = TypeConfig.getInstance().typeDrink
        val multiData = typeConfig.getValueListByKey(searchFilterEntity.drink).getMultiData()
        fsDrinking.setContent(if (!isGold || multiData.isEmpty()) defaultNoPreference else multiData)
    }

    /**
     * Every premium gate funnels through here with its own event name as openFrom, under the
     * filter banner index.
     */
    fun showUpgradeDialog(event: String) {
        goUpgrade("PAYMENT_BANNER_INDEX_FILTER", openFrom = event)
    }

    private fun save() {
        var request = mutableMapOf<String, String>()
        if (searchFilterEntity.minAge != oldSearchFilterEntity.minAge) {
            request["user[matchAgeMin]"] = searchFilterEntity.minAge.toString()
        }
        if (searchFilterEntity.maxAge != oldSearchFilterEntity.maxAge) {
            request["user[matchAgeMax]"] = searchFilterEntity.maxAge.toString()
        }
        // Full-range heights become 0 before comparing and storing. initHeight turns 0 back into
        // the full range when the screen is opened again.
        deleteMinAndMaxHeight()
        saveFilterAndFinish()
    }

    /**
     * The entities are compared by their toString text. The copy is written back and
     * UpdateSearchFilterEvent posted only when they differ, but the screen closes either way.
     */
    private fun saveFilterAndFinish() {
        if (searchFilterEntity.toString() != oldSearchFilterEntity.toString()) {
            SearchFilterManager.getInstance().searchFilterEntity = searchFilterEntity
            EventBusHelper.post(UpdateSearchFilterEvent())
        }
        onBackPressed()
    }

    /**
     * Only bounds equal to the first or last typeHeight key are cleared. Any narrower height range
     * is kept as chosen.
     */
    private fun deleteMinAndMaxHeight() {
        var typeEntities = TypeConfig.getInstance().typeHeight
        var maxKey = typeEntities.data.last().key
        var minKey = typeEntities.data.get(0).key
        if (searchFilterEntity.minHeight == minKey.toInt()) {
            searchFilterEntity.minHeight = 0
        }
        if (searchFilterEntity.maxHeight == maxKey.toInt()) {
            searchFilterEntity.maxHeight = 0
        }
    }

    /**
     * Only the flag is refreshed here. Labels and locks are redrawn by refreshUserState when the
     * payment or expiry events arrive.
     */
    override fun onResume() {
        super.onResume()
        val user = UserManager.getInstance().user
        isGold = user?.isGold() ?: false
    }

    /**
     * 刷新当前的地址
     */
    fun updateCurrentLocation(locationEntity: LocationAndGPSEntity?) {
        if (locationEntity != null) {
            tvLocationCurrentLocation.text = locationEntity.curAddress
            // A missing address is stored as an empty string. initCurrentLocation then treats the
            // stored location as absent and shows the profile address instead.
            searchFilterEntity.currentLocationStr = locationEntity.curAddress ?: ""
            searchFilterEntity.latitude = locationEntity.lat
            searchFilterEntity.longitude = locationEntity.lon
            updateResetStatus()
            Flog.e("定位成功 ${locationEntity}")
        } else {
            tvLocationCurrentLocation.text =
                UserManager.getInstance().user?.curLocation?.curAddress
            Flog.e("定位失败")
        }
        // The update link is shown whenever an address text is present, whatever the outcome
        // above.
        tvUpdateLocation.visible(tvLocationCurrentLocation.text.isNotBlank())
    }

    /**
     * Only the map chooser's result is handled. An empty extra is ignored, and JSON that fails to
     * parse becomes null, which takes the fallback path in updateCurrentLocation.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_CHOOSE_MAP && data != null) {
            val locationStr = data.getStringExtra("RESULT_CURRENT_LOCATION_STR")
            if (TextUtils.isEmpty(locationStr)) return
            val locationAndGPSEntity = try {
                JsonUtil.fromJson(locationStr, LocationAndGPSEntity::class.java)
            } catch (ignore: JsonSyntaxException) {
                null
            }
            updateCurrentLocation(locationAndGPSEntity)
        }
    }

    //购买成功
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PaySuccessEvent) {
        // After a purchase, membership is re-read and the reset setup runs again.
        refreshUserState()
    }

    //会员过期更新状态
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExpireEvent(event: PremiumExpireEvent) {
        // Only an actual expiry triggers the refresh.
        if (event.expired) {//过期
            refreshUserState()
        }
    }

    //更新会员状态 & 状态
    private fun refreshUserState() {
        // Re-reads membership, toggles the non-gold icon, and re-runs initReset. That re-registers
        // the reset click and, for non-gold users, clears the premium fields again.
        val user = UserManager.getInstance().user
        isGold = user?.isGold() ?: false
        ivCurrentLocationIcon.visible(!isGold)
        initReset()
    }

    /**
     * The Update button is enabled and theme-colored only while haveChange reports a difference.
     * Otherwise it is disabled and greyed.
     */
    fun updateResetStatus() {
        val haveChange = haveChange()
        rightText.isEnabled = haveChange
        if (haveChange) {
            rightText.setTextColor(color(com.ralrofen.common.R.color.text_theme))
        } else {
            rightText.setTextColor(color(com.ralrofen.common.R.color.color_777777))
        }
    }

    private fun isCanReset(): Boolean {
        if (searchFilterEntity.photo != 0) return true
        if (searchFilterEntity.income != 0L) return true
        if (searchFilterEntity.religion != 0L) return true
        if (searchFilterEntity.ethnicity != 0L) return true
        if (searchFilterEntity.smoke != 0L) return true
        if (searchFilterEntity.drink != 0L) return true
        if (searchFilterEntity.children != 0L) return true
        if (searchFilterEntity.marital != 0) return true
        var typeEntities = TypeConfig.getInstance().typeHeight
        var maxKey = typeEntities.data.last().key
        var minKey = typeEntities.data.get(0).key
        if (searchFilterEntity.minHeight != minKey.toInt()) return true
        if (searchFilterEntity.maxHeight != maxKey.toInt()) return true
        return false
    }

    /**
     * Compares the map form of both entities and then the heights against the values recorded in
     * initHeight. Any one difference enables Update.
     */
    private fun haveChange(): Boolean {
        return (oldSearchFilterEntity.getMap(true) != searchFilterEntity.getMap(true)) ||
            (oldMinHeight != searchFilterEntity.minHeight) || (oldMaxHeight != searchFilterEntity.maxHeight)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration made at the end of initView.
        EventBusHelper.unregister(this)
    }

    private inner class SeekingAdapter :
        BaseQuickAdapter<TypeEntity, BaseViewHolder>(com.ralrofen.common.R.layout.layout_select_item) {

        override fun convert(holder: BaseViewHolder, item: TypeEntity) {
            val tvTitle = holder.getView<TextView>(com.ralrofen.common.R.id.title)
            val needGold = item.needGold
            val tvGold = holder.getView<TextView>(com.ralrofen.common.R.id.tvGold)
            tvGold.visible(needGold && !isGold)
            val itemSelected = holder.getView<ImageView>(com.ralrofen.common.R.id.checkbox)
            if (multiNum > 1) {
                itemSelected.setImageResource(com.ralrofen.common.R.drawable.selector_check_box)
                if (result == 0L && result == item.key) itemSelected.isSelected =
                    true
                else {
                    itemSelected.isSelected = result.includeValue(item.key)
                }
            } else {
                itemSelected.setImageResource(com.ralrofen.common.R.drawable.choice_single_selector)
                itemSelected.isSelected = result == item.key
            }
            tvTitle.text = item.value.genderToPlural()
            if (item.enableItem) {
                holder.itemView.alpha = 1.0f
            } else {
                holder.itemView.alpha = 0.20f
            }
            holder.setEnabled(com.ralrofen.common.R.id.rlRoot, item.enableItem)
        }
    }
}

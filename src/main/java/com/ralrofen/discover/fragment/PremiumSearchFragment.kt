/*
 * Edits a premium search filter shared through the activity-scoped DiscoverSearchModel. initView
 * takes the entity from newSearchFilterEntity, then each init method shows one criterion and wires
 * its spinner, switch or slider to a picker. Every criterion except living-with writes into
 * searchFilterEntity only when isGold is true; otherwise it opens the upgrade flow. After each
 * change, updateResetStatus recomputes whether anything differs from the defaults and assigns the
 * entity back to the view model. For non-gold users, labels show the no-preference text and
 * initReset clears every filter, while two observers refresh income visibility and gold state.
 */
package com.ralrofen.discover.fragment

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.activityViewModels
import com.google.gson.reflect.TypeToken
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.SearchFilterManager
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.config.getMultiData
import com.ralrofen.common.data.entity.FilterEntity
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.discover.R
import com.ralrofen.discover.viewmodel.DiscoverSearchModel
import com.ralrofen.discover.widget.FilterSpinner
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.array
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import kotlin.math.roundToInt

/**
 * Holds the bound views, the mutable filter and the gold flag; show and init methods all read
 * searchFilterEntity and isGold directly, so any method that changes either must re-render the
 * affected labels itself.
 */
@Suppress("UNCHECKED_CAST")
class PremiumSearchFragment : BaseFragment() {

    private val tvIncomeTitle by bind<TextView>(R.id.tv_income_title)
    private val fsIncome by bind<FilterSpinner>(R.id.fs_income)

    private val viewModel: DiscoverSearchModel by activityViewModels()

    /**
     * Replaced in initView by the view model's current entity, or by a new FilterEntity when the
     * LiveData holds none; updateResetStatus assigns this same instance back to
     * newSearchFilterEntity after every change.
     */
    internal var searchFilterEntity = FilterEntity()
    /**
     * Only used to set the first enabled state of the reset action; later updates go straight from
     * checkResetStatus to btnEnableState.
     */
    private var canReset = false

    private val flPhotoOnly by bind<FrameLayout>(R.id.fl_photo_only)
    /**
     * A missing user counts as not gold; refreshUserState re-reads it, and every label and
     * selection callback checks it at the moment it runs.
     */
    internal var isGold = UserManager.getInstance().user?.isGold() ?: false
    private val swPhotoOnly by bind<SwitchCompat>(R.id.sw_photo_only)
    /**
     * Label shown by every spinner whose criterion is empty or whose user is not gold, and written
     * by reset() into each cleared spinner.
     */
    private var defaultNoPreference = string(com.ralrofen.common.R.string.filter_item_state_normal)

    private val tvLivingWithTitle by bind<TextView>(R.id.tv_living_with_title)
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

    private val tvTitleUpgrade by bind<TextView>(R.id.tvTitleUpgrade)
    private val clUpgrade by bind<View>(R.id.clUpgrade)
    private val fsResetAll by bind<TextView>(R.id.fs_reset_all)
    private val btUpgrade by bind<Button>(R.id.bt_upgrade)

    override fun getLayoutResId() = R.layout.fragment_premium_search_fragment

    override fun initView(root: View) {
        // Must run before the init methods, because each of them renders from and validates this
        // entity.
        searchFilterEntity = viewModel.newSearchFilterEntity.value ?: FilterEntity()
        // Computed before any init method runs, so it reflects the stored filter, not the
        // normalized heights that initHeight may write.
        canReset = checkResetStatus()
        btnEnableState(canReset)

        // initHeight may correct out-of-range heights in the entity, and initIncome ends with
        // checkShowIncome, so income visibility is set even when the income feature flag is off.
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

        // The seeking value can change elsewhere in the activity; re-evaluating income visibility
        // keeps the income row in step with the searched gender.
        viewModel.seekChange.observe(this) {
            checkShowIncome()
        }

        // Profile changes can change gold status, so the upgrade views and the reset wiring are
        // rebuilt from the new value.
        viewModel.profileStatusChange.observe(this) {
            refreshUserState()
        }

        // The upgrade button and the upgrade banner are shown only to non-gold users.
        btUpgrade.visible(!isGold)
        btUpgrade.click {
            showUpgradeDialog("Discover_Filters_Upgrade_Button_New")
        }
        // Runs after all init methods so that, for non-gold users, the reset it performs
        // overwrites labels the init methods already drew.
        initReset()

        clUpgrade.visible(!isGold)
    }

    /**
     * Re-runs initReset, which rebinds the reset click, rebuilds the banner text and, for a
     * non-gold user, clears every filter again.
     */
    private fun refreshUserState() {
        isGold = UserManager.getInstance().user?.isGold() ?: false
        btUpgrade.visible(!isGold)
        clUpgrade.visible(!isGold)
        initReset()
    }

    /**
     * Builds the upgrade banner text, binds the reset-all action and, for non-gold users, clears
     * the filter because they cannot use it.
     */
    private fun initReset() {
        val content = string(com.ralrofen.common.R.string.following_premium_members_only)
        val suggest = string(R.string.premium_filter_suggest)
        val target = string(com.ralrofen.common.R.string.label_premium_member)
        // Finds the highlighted phrase inside the banner text; for content "Only X here" with
        // target "X", index is 5, giving "Only ", a themed "X" and " here"; when the phrase is
        // absent, index is -1 and the content is added uncolored.
        val index = content.indexOf(target)
        tvTitleUpgrade.buildSpannableString {
            if (index >= 0) {
                addText(content.substring(0, index))
                addText(target) {
                    setColor(color(com.ralrofen.common.R.color.text_theme))
                }
                addText(content.substring(index + target.length))
            } else {
                addText(content)
            }
            // The suggestion text is always appended after the content, whether or not the phrase
            // was found.
            addText(suggest)
        }

        // Non-gold users are sent to the upgrade flow; for gold users the button is disabled
        // first, then the filter is cleared, a toast confirms it and updateResetStatus recomputes
        // the state and publishes the cleared entity.
        fsResetAll.click {
            if (!isGold) {
                showUpgradeDialog("Filter_Reset_All")
            } else {
                btnEnableState(false)
                reset()
                ToastUtils.textToast(
                    "Your filters have been reset.", level = ToastUtils.TOAST_LEVEL_SUCCESS
                )
                updateResetStatus()
            }
        }

        // 非会员不能使用筛选条件，全部重置
        if (!isGold) {
            // Runs each time initReset is called, so a user who loses gold status has the filter
            // cleared on the next profile change.
            reset()
        }

        // Publishes the entity and refreshes the reset button even when nothing was cleared.
        updateResetStatus()
    }

    /**
     * Sets every criterion to 0 (no preference), sets the height range to the first and last keys
     * of the height table, and copies the sort from the global filter manager or its default.
     * Requires a non-empty height table, since last() and [0] throw on an empty list.
     */
    private fun reset() {
        val typeHeight = TypeConfig.getInstance().typeHeight
        val maxHeight = typeHeight.data.last().key
        val minHeight = typeHeight.data[0].key

        // Unchecking fires the switch listener when the switch was on, which also logs the photo
        // event, sets photo to 0 and calls updateResetStatus.
        swPhotoOnly.isChecked = false
        searchFilterEntity.apply {
            photo = 0
            religion = 0
            marital = 0
            ethnicity = 0
            smoke = 0
            drink = 0
            children = 0
            bodyType = 0
            this.minHeight = minHeight.toInt()
            this.maxHeight = maxHeight.toInt()
            // Sort is not cleared; it falls back to the normal sort only when the global filter
            // has none.
            filterSortEntity =
                SearchFilterManager.getInstance().searchFilterEntity.filterSortEntity
                    ?: SearchFilterManager.getInstance().normalSortEntity
        }

        fsReligion.setContent(defaultNoPreference)
        // The slider is positioned by customHeightKey, not by key; if either end has no matching
        // entry, the slider keeps its current position.
        val minTypeHeightEntity = typeHeight.data.find { it.key.toInt() == searchFilterEntity.minHeight }
        val maxTypeHeightEntity = typeHeight.data.find { it.key.toInt() == searchFilterEntity.maxHeight }
        if (minTypeHeightEntity != null && maxTypeHeightEntity != null) rsbHeight.setProgress(
            minTypeHeightEntity.customHeightKey.toFloat(),
            maxTypeHeightEntity.customHeightKey.toFloat()
        )
        // Same label as showHeight, built from the two stored keys.
        tvHeightSelect.text = buildString {
            append(typeHeight.getValueByKey(searchFilterEntity.minHeight.toLong()))
            append(" - ")
            append(typeHeight.getValueByKey(searchFilterEntity.maxHeight.toLong()))
        }
        fsRelation.setContent(defaultNoPreference)
        fsEthnicity.setContent(defaultNoPreference)
        fsSmoking.setContent(defaultNoPreference)
        fsDrinking.setContent(defaultNoPreference)
        fsChildren.setContent(defaultNoPreference)
        fsBodyType.setContent(defaultNoPreference)
        // Income is cleared only when the income filter is enabled; otherwise the stored income
        // value is left as it is.
        if (boolean(com.ralrofen.common.R.bool.is_filter_income_showing)) {
            searchFilterEntity.income = 0
            fsIncome.setContent(defaultNoPreference)
        }

        // Living-with is cleared only when that filter is enabled, matching the condition
        // checkResetStatus uses for it.
        if (boolean(com.ralrofen.common.R.bool.need_living_with)) {
            searchFilterEntity.livingWith = 0
            fsLivingWith.setContent(defaultNoPreference)
        }
    }

    /**
     * 开启 gender_skips_income 时，搜索女性不显示收入选项，切换到其他性别后显示income
     */
    private fun checkShowIncome() {
        // Example: with both flags on and a seeking value that TypeConfig reports as female, the
        // result is false and the income row hides; with gender_skips_income off, only
        // is_filter_income_showing decides.
        val isShowIncome =
            boolean(com.ralrofen.common.R.bool.is_filter_income_showing) && if (boolean(com.ralrofen.common.R.bool.gender_skips_income)) {
                !TypeConfig.getInstance().isFemale(searchFilterEntity.seeking.toInt())
            } else true
        tvIncomeTitle.visible(isShowIncome)
        fsIncome.visible(isShowIncome)
    }

    private fun initPhotoOnly() {
        // The photo-only row is hidden when apply_ext_search is true; the switch still works from
        // code, so reset() still clears it.
        flPhotoOnly.visible(!boolean(com.ralrofen.common.R.bool.apply_ext_search))
        // A stored photo value of 1 shows as on only for gold users.
        swPhotoOnly.isChecked = isGold && searchFilterEntity.photo == 1
        // Each toggle logs the event. For a non-gold user, turning it on sets it back to off,
        // which fires this listener again with false, so photo becomes 0 and updateResetStatus
        // runs on that second call.
        swPhotoOnly.setOnCheckedChangeListener { btn, isChecked ->
            AnalysisHelper.logEvent("Discover_Filters_For_only_Photo_only")
            if (isChecked) {
                //pro引导页
                if (isGold) searchFilterEntity.photo = 1
                else {
                    swPhotoOnly.isChecked = false
                    showUpgradeDialog("Discover_Filters_Photo_Only_New")
                }
            } else {
                searchFilterEntity.photo = 0
            }
            updateResetStatus()
        }
    }

    private fun initIncome() {
        if (boolean(com.ralrofen.common.R.bool.is_filter_income_showing)) {
            // Income options come from a JSON list in shared preferences; a missing or empty
            // string gives an empty list, and the spinner then shows the no-preference label.
            val json = SharedPreferenceUtil.get("key_income_config", "")
            val incomeEntityList: List<TypeEntity> = if (json.isNullOrEmpty()) ArrayList() else JsonUtil.fromJson(
                json, object : TypeToken<List<TypeEntity>>() {}.type
            )
            // changeData rewrites the labels of the parsed entities in place before they are
            // displayed or offered in the picker.
            val listEntity = TypeEntityList(data = incomeEntityList).apply {
                data = changeData(data)
            }
            showIncome(listEntity)
            showIncome(listEntity)
            // The picker allows up to two choices and a blank choice; a null result means nothing
            // was chosen and leaves the filter unchanged.
            fsIncome.click {
                BottomSelectedDialog(
                    context = requireContext(),
                    valueList = listEntity,
                    defaultData = searchFilterEntity.income,
                    supportBlank = true,
                    multiNum = 2,
                    subTitle = string(com.ralrofen.common.R.string.bottom_selected_muti),
                    title = string(com.ralrofen.common.R.string.label_income),
                    selectCallback = { entity ->
                        if (entity == null) return@BottomSelectedDialog
                        if (isGold) {
                            // Only gold users store the selection; non-gold users go to the
                            // upgrade flow and the spinner label is left untouched.
                            searchFilterEntity.income = entity
                            AnalysisHelper.logEvent("Discover_Filters_For_Income")
                            showIncome(listEntity)
                            //收入变化可能导致reset 按钮状态变化
                            updateResetStatus()
                        } else {
                            showUpgradeDialog("Discover_Filters_Income_New")
                        }
                    }
                ).show()
            }
        }
        // Runs even when the income feature is off, so both income views get their visibility from
        // checkShowIncome in every case.
        checkShowIncome()
    }

    /**
     * Looks up the label for the stored income key; an empty label or a non-gold user shows the
     * no-preference text.
     */
    internal fun showIncome(listEntity: TypeEntityList) {
        val value = listEntity.getValueByKey(searchFilterEntity.income).orEmpty()
        fsIncome.setContent(if (!isGold || value.isEmpty()) defaultNoPreference else value)
    }

    /**
     * Mutates the entities of the given list and returns that same list; the listed keys get fixed
     * dollar labels and all other keys keep their values.
     */
    internal fun changeData(list: List<TypeEntity>) = list.also {
        it.forEach { entity ->
            when (entity.key) {
                2L -> entity.value = "$25k+"
                3L -> entity.value = "$50k+"
                4L -> entity.value = "$75k+"
                5L -> entity.value = "$100k+"
                6L -> entity.value = "$150K+"
                23L -> entity.value = "$300k+"
                24L -> entity.value = "$350k+"
                25L -> entity.value = "$500k+"
                26L -> entity.value = "$750k+"
                27L -> entity.value = "$1m+"
                28L -> entity.value = "$5m+"
                29L -> entity.value = "$10m+"
                30L -> entity.value = "$50m+"
                else -> {
                }
            }
        }
    }

    /**
     * With the feature flag off, both views are hidden and no click is bound, so the value can
     * only change through reset().
     */
    private fun initLivingWith() {
        if (!boolean(com.ralrofen.common.R.bool.need_living_with)) {
            fsLivingWith.gone()
            tvLivingWithTitle.gone()
            return
        }
        fsLivingWith.visible()
        tvLivingWithTitle.visible()
        showLivingWith()
        showLivingWith()
        fsLivingWith.click {
            // multiNum equals the table size, so every option can be chosen; unlike the other
            // pickers, the callback stores the choice without checking isGold.
            BottomSelectedDialog(
                context = requireContext(),
                valueList = TypeConfig.getInstance().typeDisability,
                defaultData = searchFilterEntity.livingWith,
                supportBlank = true,
                multiNum = TypeConfig.getInstance().typeDisability.data.size,
                subTitle = string(com.ralrofen.common.R.string.bottom_selected_muti),
                string(com.ralrofen.common.R.string.label_living_with),
                selectCallback = { livingWith ->
                    if (livingWith == null) return@BottomSelectedDialog
                    searchFilterEntity.livingWith = livingWith
                    showLivingWith()
                    //修改后影响reset 按钮状态
                    updateResetStatus()
                }
            ).show()
            // The event is logged when the picker opens, not when a selection is made.
            AnalysisHelper.logEvent("Discover_Filters_For_LivingWith")
        }
    }

    /**
     * Converts the stored key into display text through getValueListByKey and getMultiData; empty
     * text or a non-gold user shows the no-preference label.
     */
    internal fun showLivingWith() {
        val livingCon = TypeConfig.getInstance().typeDisability.getValueListByKey(
            searchFilterEntity.livingWith
        ).getMultiData()
        fsLivingWith.setContent(
            if (!isGold || livingCon.isEmpty()) defaultNoPreference else livingCon
        )
    }

    /**
     * Normalizes the stored heights against the height table's first and last keys. Example: with
     * keys spanning 10..40, a stored min of 0 becomes 10; if the min is then 40 and the max is 20,
     * the two are swapped to 20..40.
     */
    private fun initHeight() {
        val typeHeight = TypeConfig.getInstance().typeHeight
        val maxHeight = typeHeight.data.last().key
        val minHeight = typeHeight.data[0].key
        if (searchFilterEntity.minHeight !in minHeight..maxHeight) {
            searchFilterEntity.minHeight = minHeight.toInt()
        }
        if (searchFilterEntity.maxHeight !in minHeight..maxHeight) {
            searchFilterEntity.maxHeight = maxHeight.toInt()
        }
        // Swaps the pair through also, which holds the old max while the min is copied into it.
        if (searchFilterEntity.minHeight > searchFilterEntity.maxHeight) {
            searchFilterEntity.maxHeight.also {
                searchFilterEntity.maxHeight = searchFilterEntity.minHeight
                searchFilterEntity.minHeight = it
            }
        }

        tvHeightSelect.keepOriginTextSize(14f)
        // These entries are captured once, so the non-gold revert below always returns the slider
        // to the heights found at init, not to later values.
        val minTypeHeightEntity = typeHeight.data.find { it.key.toInt() == searchFilterEntity.minHeight }
        val maxTypeHeightEntity = typeHeight.data.find { it.key.toInt() == searchFilterEntity.maxHeight }
        if (minTypeHeightEntity != null && maxTypeHeightEntity != null) rsbHeight.setProgress(
            minTypeHeightEntity.customHeightKey.toFloat(),
            maxTypeHeightEntity.customHeightKey.toFloat()
        )
        // Handles slider drags; a gold user's drag maps each thumb back to a table entry, and a
        // non-gold user's drag is undone.
        rsbHeight.setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(
                view: RangeSeekBar?,
                leftValue: Float,
                rightValue: Float,
                isFromUser: Boolean
            ) {
                // Only user drags are handled, so the setProgress calls in this class do not
                // update the filter through this listener.
                if (isFromUser) {
                    if (isGold) {
                        // Each thumb value is rounded and matched against customHeightKey; a value
                        // with no matching entry leaves that bound unchanged, and NaN resets it to
                        // the table's end.
                        if (!leftValue.isNaN()) typeHeight.data.find { it.customHeightKey == leftValue.roundToInt() }
                            ?.also { searchFilterEntity.minHeight = it.key.toInt() }
                        else searchFilterEntity.minHeight = minHeight.toInt()
                        if (!rightValue.isNaN()) typeHeight.data.find { it.customHeightKey == rightValue.roundToInt() }
                            ?.also { searchFilterEntity.maxHeight = it.key.toInt() }
                        else searchFilterEntity.maxHeight = maxHeight.toInt()
                        showHeight(typeHeight)
                    } else {
                        // 非会员时恢复原来的进度
                        if (minTypeHeightEntity != null && maxTypeHeightEntity != null) rsbHeight.setProgress(
                            minTypeHeightEntity.customHeightKey.toFloat(),
                            maxTypeHeightEntity.customHeightKey.toFloat()
                        )
                        showUpgradeDialog("Discover_Filters_Height_New")
                    }
                    // Runs for non-gold users too, publishing the unchanged entity.
                    updateResetStatus()
                }
            }

            override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {}
            override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {}
        })
        // Sets the initial height label from the normalized keys.
        showHeight(typeHeight)

    }

    /**
     * Shows the min and max labels for the stored keys, joined as "min - max".
     */
    private fun showHeight(typeHeight: TypeEntityList) {
        tvHeightSelect.text = buildString {
            append(typeHeight.getValueByKey(searchFilterEntity.minHeight.toLong()))
            append(" - ")
            append(typeHeight.getValueByKey(searchFilterEntity.maxHeight.toLong()))
        }
    }

    /**
     * marital is stored as an Int and widened to Long for the lookup.
     */
    internal fun showRelation() {
        val marital = TypeConfig.getInstance().typeMarital.getValueListByKey(
            searchFilterEntity.marital.toLong()
        ).getMultiData()
        fsRelation.setContent(if (!isGold || marital.isEmpty()) defaultNoPreference else marital)
    }

    private fun initRelation() {
        showRelation()
        showRelation()
        fsRelation.click {
            BottomSelectedDialog(
                context = requireContext(),
                valueList = TypeConfig.getInstance().typeMarital,
                defaultData = searchFilterEntity.marital.toLong(),
                supportBlank = true,
                multiNum = 2,
                subTitle = string(com.ralrofen.common.R.string.bottom_selected_muti),
                title = string(com.ralrofen.common.R.string.bottom_selected_multi_title),
                selectCallback = {
                    if (it == null) return@BottomSelectedDialog
                    if (isGold) {
                        // The picker returns a Long; it is narrowed to Int for storage, matching
                        // the widening in showRelation.
                        searchFilterEntity.marital = it.toInt()
                        AnalysisHelper.logEvent("Discover_Filters_For_RelationStatus")
                        showRelation()
                        //修改后影响reset 按钮状态
                        updateResetStatus()
                    } else {
                        showUpgradeDialog("Discover_Filters_RelationShip_New")
                    }
                })
                .show()
        }
    }

    /**
     * Same lookup as showRelation, using the religion key from typeReligion.
     */
    internal fun showReligion() {
        val religion = TypeConfig.getInstance().typeReligion.getValueListByKey(
            searchFilterEntity.religion
        ).getMultiData()
        fsReligion.setContent(if (!isGold || religion.isEmpty()) defaultNoPreference else religion)
    }

    private fun initReligion() {
        showReligion()
        showReligion()
        fsReligion.click {
            BottomSelectedDialog(
                requireContext(),
                TypeConfig.getInstance().typeReligion,
                defaultData = searchFilterEntity.religion,
                supportBlank = true,
                multiNum = 2,
                subTitle = string(com.ralrofen.common.R.string.bottom_selected_muti),
                title = string(com.ralrofen.common.R.string.bottom_selected_multi_title),
                selectCallback = { entity ->
                    if (entity == null) return@BottomSelectedDialog
                    if (isGold) {
                        searchFilterEntity.religion = entity
                        AnalysisHelper.logEvent("Discover_Filters_For_Religion")
                        showReligion()
                        //修改后影响reset 按钮状态
                        updateResetStatus()
                    } else {
                        showUpgradeDialog("Discover_Filters_Religion_New")
                    }
                })
                .show()
        }
    }

    /**
     * Same lookup as showRelation, using the ethnicity key from typeEthnicity.
     */
    internal fun showEthnicity() {
        val ethnicity = TypeConfig.getInstance().typeEthnicity.getValueListByKey(
            searchFilterEntity.ethnicity
        ).getMultiData()
        fsEthnicity.setContent(if (!isGold || ethnicity.isEmpty()) defaultNoPreference else ethnicity)
    }

    private fun initEthnicity() {
        showEthnicity()
        showEthnicity()
        fsEthnicity.click {
            BottomSelectedDialog(
                requireContext(),
                TypeConfig.getInstance().typeEthnicity,
                defaultData = searchFilterEntity.ethnicity,
                supportBlank = true,
                multiNum = 2,
                subTitle = string(com.ralrofen.common.R.string.bottom_selected_muti),
                title = string(com.ralrofen.common.R.string.bottom_selected_multi_title),
                selectCallback = { listEntity ->
                    if (listEntity == null) return@BottomSelectedDialog
                    if (isGold) {
                        searchFilterEntity.ethnicity = listEntity
                        AnalysisHelper.logEvent("Discover_Filters_For_Ethnicity")
                        showEthnicity()
                        //修改后影响reset 按钮状态
                        updateResetStatus()
                    } else {
                        showUpgradeDialog("Discover_Filters_Ethnicity_New")
                    }
                }).show()
        }
    }

    /**
     * Same lookup as showRelation, using the body-type key from typeBody.
     */
    internal fun showBodyType() {
        val bodyType = TypeConfig.getInstance().typeBody.getValueListByKey(
            searchFilterEntity.bodyType
        ).getMultiData()
        fsBodyType.setContent(if (!isGold || bodyType.isEmpty()) defaultNoPreference else bodyType)
    }

    /**
     * Unlike most pickers, this one allows every option of typeBody to be chosen and logs its
     * event when opened, not on selection.
     */
    private fun initBodyType() {
        showBodyType()
        fsBodyType.click {
            BottomSelectedDialog(
                requireContext(),
                TypeConfig.getInstance().typeBody,
                defaultData = searchFilterEntity.bodyType,
                supportBlank = true,
                multiNum = TypeConfig.getInstance().typeBody.data.size,
                subTitle = string(com.ralrofen.common.R.string.bottom_selected_muti),
                title = string(com.ralrofen.common.R.string.label_body_type),
                selectCallback = { listEntity ->
                    if (listEntity == null) return@BottomSelectedDialog
                    if (isGold) {
                        searchFilterEntity.bodyType = listEntity
                        showBodyType()
                        //修改后影响reset 按钮状态
                        updateResetStatus()
                    } else {
                        showUpgradeDialog("Discover_Filters_Body_New")
                    }
                })
                .show()
            AnalysisHelper.logEvent("Discover_Filters_For_Body")
        }
    }

    /**
     * Same lookup as showRelation, using the children key from typeHaveChildren.
     */
    internal fun showChildren() {
        val children = TypeConfig.getInstance().typeHaveChildren.getValueListByKey(
            searchFilterEntity.children
        ).getMultiData()
        fsChildren.setContent(if (!isGold || children.isEmpty()) defaultNoPreference else children)
    }

    private fun initChildren() {
        showChildren()
        showChildren()
        fsChildren.click {
            BottomSelectedDialog(
                requireContext(),
                TypeConfig.getInstance().typeHaveChildren,
                defaultData = searchFilterEntity.children,
                supportBlank = true,
                multiNum = 2,
                subTitle = string(com.ralrofen.common.R.string.bottom_selected_muti),
                title = string(com.ralrofen.common.R.string.bottom_selected_multi_title),
                selectCallback = { listEntity ->
                    if (listEntity == null) return@BottomSelectedDialog
                    if (isGold) {
                        searchFilterEntity.children = listEntity
                        AnalysisHelper.logEvent("Discover_Filters_For_Children")
                        showChildren()
                        //修改后影响reset 按钮状态
                        updateResetStatus()
                    } else {
                        showUpgradeDialog("Discover_Filters_Children_New")
                    }
                }).show()
        }
    }

    /**
     * Same lookup as showRelation, using the smoke key from typeSmoke.
     */
    internal fun showSmoking() {
        val smoke = TypeConfig.getInstance().typeSmoke.getValueListByKey(
            searchFilterEntity.smoke
        ).getMultiData()
        fsSmoking.setContent(if (!isGold || smoke.isEmpty()) defaultNoPreference else smoke)
    }

    private fun initSmoking() {
        showSmoking()
        showSmoking()
        fsSmoking.click {
            BottomSelectedDialog(
                requireContext(), valueList = TypeConfig.getInstance().typeSmoke,
                defaultData = searchFilterEntity.smoke,
                supportBlank = true,
                multiNum = 2,
                subTitle = string(com.ralrofen.common.R.string.bottom_selected_muti),
                title = string(com.ralrofen.common.R.string.bottom_selected_multi_title),
                selectCallback = { listEntity ->
                    if (listEntity == null) return@BottomSelectedDialog
                    if (isGold) {
                        searchFilterEntity.smoke = listEntity
                        AnalysisHelper.logEvent("Discover_Filters_For_Smoke")
                        showSmoking()
                        //修改后影响reset 按钮状态
                        updateResetStatus()
                    } else {
                        showUpgradeDialog("Discover_Filters_Smoking_New")
                    }
                }).show()
        }
    }

    /**
     * Same lookup as showRelation, using the drink key from typeDrink.
     */
    internal fun showDrinking() {
        val drinking = TypeConfig.getInstance().typeDrink.getValueListByKey(
            searchFilterEntity.drink
        ).getMultiData()
        fsDrinking.setContent(if (!isGold || drinking.isEmpty()) defaultNoPreference else drinking)
    }

    private fun initDrinking() {
        showDrinking()
        showDrinking()
        fsDrinking.click {
            BottomSelectedDialog(
                requireContext(),
                TypeConfig.getInstance().typeDrink,
                defaultData = searchFilterEntity.drink,
                supportBlank = true,
                multiNum = 2,
                subTitle = string(com.ralrofen.common.R.string.bottom_selected_muti),
                title = string(com.ralrofen.common.R.string.bottom_selected_multi_title),
                selectCallback = { listEntity ->
                    if (listEntity == null) return@BottomSelectedDialog
                    if (isGold) {
                        searchFilterEntity.drink = listEntity
                        AnalysisHelper.logEvent("Discover_Filters_For_Drink")
                        showDrinking()
                        //修改后影响reset 按钮状态
                        updateResetStatus()
                    } else {
                        showUpgradeDialog("Discover_Filters_Drinking_New")
                    }
                }).show()
        }
    }

    /**
     * True when any criterion differs from the values reset() writes. Example: all keys 0 and
     * heights at the table's first and last keys give false; setting photo to 1 alone gives true.
     * Living-with counts only when its flag is on.
     */
    private fun checkResetStatus(): Boolean {
        val typeHeight = TypeConfig.getInstance().typeHeight
        val maxHeight = typeHeight.data.last().key
        val minHeight = typeHeight.data[0].key
        return searchFilterEntity.photo != 0 || (searchFilterEntity.religion != 0L)
                || (searchFilterEntity.marital != 0) || (searchFilterEntity.ethnicity != 0L)
                || searchFilterEntity.smoke != 0L || searchFilterEntity.drink != 0L
                || searchFilterEntity.income != 0L || searchFilterEntity.children != 0L
                || searchFilterEntity.bodyType != 0L || searchFilterEntity.minHeight != minHeight.toInt()
                || searchFilterEntity.maxHeight != maxHeight.toInt() || if (boolean(com.ralrofen.common.R.bool.need_living_with)) searchFilterEntity.livingWith != 0L else false
    }

    /**
     * Assigns the same instance back to the LiveData, which still notifies its observers even
     * though the reference is unchanged.
     */
    internal fun updateResetStatus() {
        btnEnableState(checkResetStatus())
        viewModel.newSearchFilterEntity.value = searchFilterEntity
    }

    /**
     * Every upgrade entry point uses the same payment banner key; only the event name differs.
     */
    internal fun showUpgradeDialog(event: String) {
        goUpgrade("PAYMENT_BANNER_INDEX_FILTER", eventName = event)
    }

    /**
     * Enables or disables reset-all and sets its text color from the chosen color resource.
     */
    private fun btnEnableState(doneEnable: Boolean) {
        val (enable, color) = if (doneEnable) {
            Pair(true, com.ralrofen.common.R.color.text_theme)
        } else {
            Pair(false, com.ralrofen.common.R.color.text_theme)
        }
        fsResetAll.isEnabled = enable
        fsResetAll.setTextColor(color(color))
    }

}

/*
 * Lets the user edit match preferences and send them to the profile API: gender, age range,
 * distance, relationship and, when a resource flag allows it, who matches live with. initView
 * copies the stored user values into working fields (result, minAge/maxAge, distanceResult,
 * relation, matchDisability). List clicks, the range seek bar and bottom dialogs change only those
 * fields and enable Save, and save() then posts them all in one request. Leaving by back or the
 * toolbar arrow goes through exitConditionJudgment, which compares the working fields with
 * userInfo to decide whether to warn. autoAdjustAge and initMatchGender instead write into
 * userInfo and call updateProfile at once.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.res.Resources
import android.view.Gravity
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.SearchFilterManager
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.config.includeValue
import com.ralrofen.common.data.config.valueBinaryLength
import com.ralrofen.common.data.entity.FilterEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.event.UpdateMyPreferenceEvent
import com.ralrofen.common.extend.setOnItemClickListenerEx
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.DownArrowItem
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.genderToPlural
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import kotlin.math.roundToInt

/**
 * Registered with ARouter under /user/myPreference, so it is opened by that path.
 */
@Route(path = "/user/myPreference")
class MyPreferenceActivity : BaseActivity() {
    /**
     * Taken from UserManager in initView. initAge and initMatchLiving may rewrite its fields, and
     * keepOriginOption compares against it, so those rewrites become the baseline for
     * unsaved-change detection.
     */
    internal lateinit var userInfo: UserEntity
    internal val epLookingForGender: DownArrowItem by bind(R.id.epLookingForGender)
    internal val epLookingForRelation: DownArrowItem by bind(R.id.epLookingForRelation)
    internal val epLookingForDistance: DownArrowItem by bind(R.id.epLookingForDistance)
    internal val epLookingForMatchLiving: DownArrowItem by bind(R.id.epLookingForMatchLiving)
    internal val distanceDownArrow: DownArrowItem by bind(R.id.distanceDownArrow)
    private val distanceRecycler by bind<RecyclerView>(R.id.distanceRecycler)
    private val gender by bind<RecyclerView>(R.id.genderRecycler)
    private val rsbAge: RangeSeekBar by bind(R.id.rsb_age)
    private val tvAgeMin: TextView by bind(R.id.tvAgeMin)
    private val titleTextDistance: TextView by bind(R.id.titleTextDistance)
    private val tvAgeMax: TextView by bind(R.id.tvAgeMax)
    private val tvAge: TextView by bind(R.id.tv_age)
    private val svRoot: ScrollView by bind(R.id.sv_root)

    /**
     * Created in initView by toolbar.right. setSaveState dereferences it, so it must be assigned
     * first; apart from the call in initView, every caller of setSaveState is a click or drag
     * listener.
     */
    private lateinit var tvSave: TextView
    /**
     * Selected match genders: the sum of the chosen TypeEntity keys when multiNum > 1, otherwise a
     * single key. It is sent as user[matchGender].
     */
    internal var result = 0L
    private var minAge = 0
    private var maxAge = 0
    /**
     * Selected distance, built with the same add/subtract scheme as result when multiDistanceNum >
     * 2; in kilometre mode it is a single key from typeDistance.
     */
    internal var distanceResult = 0L
    /**
     * Both counts are read once at construction from TypeConfig and decide single- or multi-select
     * behaviour in the click handlers and adapters.
     */
    internal val multiDistanceNum = TypeConfig.instance.typeDistanceSparkIsEmpty.data.size
    internal val multiNum = TypeConfig.instance.typeMatchGender.data.size
    /**
     * Chosen relationship keys; a value of 0 or less blocks leaving the screen in
     * exitConditionJudgment.
     */
    internal var relation = 0L
    /**
     * Only spaces, so the toolbar centre shows no visible title but still takes the click that
     * scrolls svRoot to the top.
     */
    private val emptyTopTitle = String(charArrayOf(' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '
        , ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ',
        ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ',
        ' ', ' ', ' '))
    /**
     * Stays 0 when need_match_living_with is false, which keeps it out of the save request.
     */
    internal var matchDisability = 0L
    /**
     * Read and written only by initMatchDistance; it keeps 1 unless a non-zero saved distance
     * replaces it.
     */
    internal var distance = 1L
    /**
     * Filled in initFilterEntity; searchFilterEntity holds a copy() of the same entity.
     */
    private lateinit var oldSearchFilterEntity: FilterEntity
    private var searchFilterEntity: FilterEntity? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_my_preference
    }

    override fun initView() {
        // Without a logged-in user nothing is set up: userInfo and tvSave stay unassigned and no
        // listeners are installed.
        if (UserManager.instance.getUser() == null) return
        userInfo = UserManager.instance.getUser()!!
        // Each init step seeds its working field from userInfo and installs its listeners;
        // initDistance picks kilometre or list mode from a resource flag.
        initAge()
        initDistance()
        initGender() // 用来做性别筛选
        initMatchRelation()
        initMatchLiving()
        // The back arrow runs the same check as the system back button.
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            exitConditionJudgment()
        }
        toolbar.center(emptyTopTitle).click {
            svRoot.scrollTo(0, 0)
        }
        tvSave = toolbar.right(getString(com.ralrofen.libs.R.string.label_save).uppercase())
        // Save starts disabled; only user edits in the listeners call setSaveState(true).
        setSaveState(false)
        tvSave.click {
            save()
        }
    }

    /**
     * Sets clickability and text colour together: the theme colour when enabled, grey otherwise.
     */
    internal fun setSaveState(isEnabled: Boolean) {
        tvSave.isEnabled = isEnabled
        tvSave.setTextColor(
            if (isEnabled)
                color(com.ralrofen.libs.R.color.text_theme)
            else
                color(com.ralrofen.common.R.color.color_888888)
        )
    }


    /**
     * Gate for leaving. A relation of 0 or less shows a toast and keeps the screen open.
     * Otherwise, unsaved differences open a confirmation dialog whose right button discards them,
     * and with no differences the screen simply finishes.
     */
    private fun exitConditionJudgment() {
        if (relation <= 0) {
            ToastUtils.textToast(
                R.string.looking_for_required,
                ToastUtils.TOAST_LEVEL_FAIL,
                15.0f,
                Gravity.CENTER_VERTICAL or Gravity.START,
                com.ralrofen.libs.R.font.mm_hind_medium
            )
        } else if (!keepOriginOption()) {
            CustomAlertDialog(
                this,
                content = string(com.ralrofen.common.R.string.companion_request_cancel_content),
                leftText = string(com.ralrofen.common.R.string.label_cancel),
                rightText = string(com.ralrofen.common.R.string.label_discard),
                rightAction = {
                    finish()
                }
            ).show()
        } else {
            finish()
        }
    }

    /**
     * Returns true only when every working field equals its userInfo counterpart. In kilometre
     * mode distance is compared with matchDistance directly. Otherwise a stored matchDistance of 0
     * is first replaced by the value saved under key_distance_spark_empty (default 1), so
     * matchDistance 0, saved value 4 and distanceResult 4 count as unchanged.
     */
    private fun keepOriginOption(): Boolean {
        var isSameAsOriginData = false
        val needKilometers = this.boolean(com.ralrofen.common.R.bool.need_kilometers_for_filter)
        if (needKilometers) {
            if (minAge == userInfo.matchAge.min && maxAge == userInfo.matchAge.max &&
                result == userInfo.matchGender && relation == userInfo.relation &&
                matchDisability == userInfo.matchDisability &&
                distanceResult == userInfo.matchDistance
            ) {
                isSameAsOriginData = true
            }
        } else {
            val filterDistance = if (userInfo.matchDistance == 0L) {
                SharedPreferenceUtil.get("key_distance_spark_empty", 1L)
            } else {
                userInfo.matchDistance
            }

            if (minAge == userInfo.matchAge.min && maxAge == userInfo.matchAge.max &&
                result == userInfo.matchGender && relation == userInfo.relation
                && matchDisability == userInfo.matchDisability && distanceResult == filterDistance
            ) {
                isSameAsOriginData = true
            }
        }
        return isSameAsOriginData
    }

    /**
     * super is never called here, so back only leaves through finish in exitConditionJudgment.
     */
    override fun onBackPressed() {
        exitConditionJudgment()
    }

    /**
     * Sends all working values in one updateProfile call, shown with the loading wrapper.
     * user[matchDisability] is added only when positive, so a 0 is left out of the request.
     */
    private fun save() {
        val params = mutableMapOf(
            "user[matchGender]" to result.toString(),
            "user[matchAgeMin]" to minAge.toString(),
            "user[matchAgeMax]" to maxAge.toString(),
            "user[matchDistance]" to distanceResult.toString(),
            "user[relation]" to relation.toString(),
        )
        if (matchDisability > 0) {
            params["user[matchDisability]"] = matchDisability.toString()
        }
        // On success the returned user replaces the cached one, and the chosen distance is stored
        // under key_distance_spark_empty, where list mode and keepOriginOption read it back. Both
        // update events are posted and the screen closes. On failure only a toast appears and the
        // edits remain.
        ApiService.api.updateProfile(params).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(this, { user ->
                UserManager.instance.setUser(user)
                SharedPreferenceUtil.put(
                    "key_distance_spark_empty",
                    distanceResult
                )
                EventBusHelper.post(UpdateBasicInfoSuccessEvent())
                EventBusHelper.post(UpdateMyPreferenceEvent())
                finish()
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    override fun initBeforeSetContent() {
        super.initBeforeSetContent()
        initFilterEntity()
    }

    /**
     * Keeps the entity from SearchFilterManager and a copy() of it in two separate fields.
     */
    private fun initFilterEntity() {
        val tempData = SearchFilterManager.instance.getSearchFilterEntity()
        oldSearchFilterEntity = tempData
        searchFilterEntity = tempData.copy()

    }

    /**
     * Fills a two-column grid from typeMatchGender. When a non-gold user clicks a gold-only item,
     * the upgrade flow opens instead of a selection. In multi mode a key already included in
     * result is subtracted. A new key is added only while valueBinaryLength(result) is below
     * multiNum; otherwise result stays as it is. For example, result 3 with an included key 2
     * gives 1, and result 1 with a new key 4 gives 5.
     */
    private fun initGender() {
        result = userInfo.matchGender
        gender.vertical(2)
        val adapter = GenderAdapter()
        this.gender.adapter = adapter
        val data = TypeConfig.instance.typeMatchGender.data
        adapter.setList(data)
        adapter.setOnItemClickListenerEx { _, _, position ->
            val user = UserManager.instance.getUser()
            if (user != null) {
                if (!user.isGold && data[position].needGold) {
                    showUpgradeDialog(data[position].value)
                    return@setOnItemClickListenerEx
                }
            }
            var tempKey = data[position].key
            // Key 0 skips the toggle and becomes the whole value, as does any key when there is
            // only one option.
            if (multiNum > 1 && tempKey != 0L) {
                tempKey = if (this.result.includeValue(tempKey)) {
                    this.result - tempKey
                } else {
                    if (this.result.valueBinaryLength() < multiNum) {
                        tempKey + this.result
                    } else {
                        this.result
                    }
                }
            }
            // A new value whose valueBinaryLength is 0 or less is not stored, and Save stays as it
            // was.
            if (tempKey.valueBinaryLength() <= 0L) return@setOnItemClickListenerEx
            result = tempKey
            setSaveState(true)
            // Full rebind so every checkbox recomputes its state from the new result.
            adapter.notifyDataSetChanged()
        }

    }

    /**
     * The clicked item's display value is passed as openFrom to the upgrade screen.
     */
    internal fun showUpgradeDialog(event: String) {
        goUpgrade("PAYMENT_BANNER_INDEX_FILTER", openFrom = event)
    }

    /**
     * Normalises userInfo.matchAge before showing it. A bound outside the resource range is reset
     * to that end of the range, inverted bounds are swapped, and the range is widened to at least
     * the seek bar's minimum interval p. The widening moves min down when max is within p of
     * age_max and moves max up otherwise. With range 18..60 and p 4, 57..59 becomes 55..59 and
     * 20..21 becomes 20..24.
     */
    private fun initAge() {
        val age_min = this.int(com.ralrofen.common.R.integer.match_age_min)
        val age_max = this.int(com.ralrofen.common.R.integer.match_age_max)
        val p = this.rsbAge.getMinInterval()
        // Assigned again after normalising, so these first values are overwritten.
        minAge = userInfo.matchAge.min
        maxAge = userInfo.matchAge.max
        if (userInfo.matchAge.min !in age_min..age_max) {
            userInfo.matchAge.min = age_min
        }
        if (userInfo.matchAge.max !in age_min..age_max) {
            userInfo.matchAge.max = age_max
        }
        if (userInfo.matchAge.min > userInfo.matchAge.max) {
            // 交换 min 和 max
            val temp = userInfo.matchAge.max
            userInfo.matchAge.max = userInfo.matchAge.min
            userInfo.matchAge.min = temp
        }
        if (userInfo.matchAge.max - userInfo.matchAge.min < p) {
            if (age_max - userInfo.matchAge.max < p){
                userInfo.matchAge.min = (userInfo.matchAge.max - p).toInt()
            } else {
                userInfo.matchAge.max = (userInfo.matchAge.min + p).toInt()
            }
        }

        minAge = userInfo.matchAge.min
        maxAge = userInfo.matchAge.max
        // minAge and maxAge now equal the normalised userInfo values, so keepOriginOption reports
        // no change until the user drags.
        rsbAge.setProgress(userInfo.matchAge.min.toFloat(), userInfo.matchAge.max.toFloat())
        rsbAge.setIndicatorTextDecimalFormat("0")
        tvAge.text = "${userInfo.matchAge.min} - ${userInfo.matchAge.max}"
        rsbAge.setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(
                view: RangeSeekBar?,
                leftValue: Float,
                rightValue: Float,
                isFromUser: Boolean
            ) {
                // Programmatic changes such as setProgress are ignored. Each user drag rounds both
                // thumbs to the nearest integer (33.6 becomes 34) and falls back to the resource
                // bounds when a value is NaN.
                if (isFromUser) {
                    this@MyPreferenceActivity.minAge =
                        if (leftValue.isNaN()) age_min else leftValue.roundToInt()
                    this@MyPreferenceActivity.maxAge =
                        if (rightValue.isNaN()) age_max else rightValue.roundToInt()
                    tvAge.text =
                        "${this@MyPreferenceActivity.minAge} - ${this@MyPreferenceActivity.maxAge}"
                    setSaveState(true)
                }
            }

            override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {}
            override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {}
        })
    }

    @Suppress("unused")
    private fun initAgeRange() {
        tvAgeMin.text = userInfo.matchAge.min.toString()
        tvAgeMax.text = userInfo.matchAge.max.toString()
        val age_min = int(com.ralrofen.common.R.integer.match_age_min)
        val age_max = int(com.ralrofen.common.R.integer.match_age_max)
        val data = (age_min..age_max).toList()
        tvAgeMin.click {
            val index = data.indexOf(tvAgeMin.text.toString().toInt())
            if (index < data.lastIndex) {
                autoAdjustAge(data[index + 1], true)
            }
        }
        tvAgeMax.click {
            val index = data.indexOf(tvAgeMax.text.toString().toInt())
            if (index < data.lastIndex) {
                autoAdjustAge(data[index + 1], false)
            }
        }
    }

    /**
     * Applies one new bound while keeping at least 4 years between min and max, then writes both
     * to userInfo, the text views and the server at once. A new min at or above age_max - 4 pins
     * the top window; if it comes within 4 of max, or passes it, max becomes data + 4. A new max
     * near age_min, or below min, gives data..data+4. Within 4 above min, it pulls min to data -
     * 4: with age_min 18, min 28 and new max 30 the range becomes 26..30.
     */
    internal fun autoAdjustAge(data: Int, isMin: Boolean) {
        val age_min = int(com.ralrofen.common.R.integer.match_age_min)
        val age_max = int(com.ralrofen.common.R.integer.match_age_max)
        var min = userInfo.matchAge.min
        var max = userInfo.matchAge.max
        // 保持 min 和 max 之间至少相差 4
        if (isMin) {
            if (data >= age_max - 4) {
                min = age_max - 4
                max = age_max
            } else if (max - data < 4 || data >= max) {
                max = data + 4
                min = data
            }  else {
                min = data
            }
        } else {
            if (data <= age_min + 4) {
                min = data
                max = data + 4
            } else if (data >= min) {
                if (data - min <= 4) {
                    max = data
                    min = data - 4
                } else {
                    max = data
                }
            } else {
                min = data
                max = data + 4
            }
        }
        userInfo.matchAge.min = min
        userInfo.matchAge.max = max
        tvAgeMin.text = min.toString()
        tvAgeMax.text = max.toString()
        val params = mapOf(
            "user[matchAgeMin]" to min.toString(),
            "user[matchAgeMax]" to max.toString(),
        )
        updateProfile(params)
    }

    /**
     * Immediate-save variant for gender through the bottom dialog. The choice goes straight into
     * userInfo.matchGender and updateProfile, bypassing the Save button, and
     * UpdateMyPreferenceEvent is also posted here.
     */
    private fun initMatchGender() {
        val data = TypeConfig.instance.typeMatchGender
        val showText = getMultiData(data.getValueListByKey(userInfo.matchGender))
        epLookingForGender.arrowTitle = (showText)
        epLookingForGender.click {
            showDataChooseDialog(userInfo.matchGender, getString(R.string.label_gender), TypeConfig.instance.typeMatchGender, TypeConfig.instance.typeMatchGender.data.size, false, getString(com.ralrofen.common.R.string.bottom_selected_muti), true) {
                userInfo.matchGender = it
                epLookingForGender.arrowTitle = (getMultiData(TypeConfig.instance.typeMatchGender.getValueListByKey(it)))
                val params = mutableMapOf(
                    "user[matchGender]" to it.toString(),
                )
                updateProfile(params)
                EventBusHelper.post(UpdateMyPreferenceEvent())
            }
        }
    }

    /**
     * Relation uses the multi-select bottom dialog. A pick only changes the working field and
     * enables Save, and the label shows the chosen names comma-separated.
     */
    private fun initMatchRelation() {
        relation = userInfo.relation
        val data = TypeConfig.instance.typeRelation
        val showText = getMultiData(data.getValueListByKey(relation))
        epLookingForRelation.arrowTitle = (showText)
        epLookingForRelation.click {
            showDataChooseDialog(
                relation,
                string(R.string.looking_for_upper),
                TypeConfig.instance.typeRelation,
                TypeConfig.instance.typeRelation.data.size,
                false,
                getString(com.ralrofen.common.R.string.bottom_selected_muti),
                true
            ) {
                setSaveState(true)
                relation = it
                epLookingForRelation.arrowTitle = getMultiData(TypeConfig.instance.typeRelation.getValueListByKey(it))
            }
        }
    }

    /**
     * need_kilometers_for_filter switches between the single-choice dialog row and the selectable
     * list with its title; only the views of the chosen mode stay visible.
     */
    private fun initDistance() {
        val needKilometers = this.boolean(com.ralrofen.common.R.bool.need_kilometers_for_filter)
        if (needKilometers) {
            distanceDownArrow.visible()
            titleTextDistance.gone()
            distanceRecycler.gone()
            initKilometers()
        } else {
            distanceDownArrow.gone()
            titleTextDistance.visible()
            distanceRecycler.visible()
            initNormalDistance()
        }
    }

    /**
     * Kilometre mode takes matchDistance as it is; chooseAtLeastOne is passed so the dialog is
     * asked to keep one option chosen.
     */
    private fun initKilometers() {
        distanceResult = userInfo.matchDistance
        val arrowTitle = TypeConfig.instance.typeDistance.getValueByKey(distanceResult)
        distanceDownArrow.arrowTitle = (arrowTitle)
        distanceDownArrow.click {
            showDataChooseDialog(
                distanceResult,
                getString(com.ralrofen.common.R.string.label_distance),
                TypeConfig.instance.typeDistance,
                TypeConfig.instance.typeDistance.data.size, false,
                chooseAtLeastOne = true,
                onItemClick = {
                    setSaveState(true)
                    distanceResult = it
                    distanceDownArrow.arrowTitle =
                        TypeConfig.instance.typeDistance.getValueByKey(it)
                }
            )
        }
    }

    /**
     * List mode: a stored matchDistance of 1 is replaced by the locally saved distance (default
     * 8), and a resulting 2 becomes 0 before display. The click logic mirrors initGender, but
     * multi-select needs more than two options, and only a negative valueBinaryLength blocks the
     * update.
     */
    private fun initNormalDistance() {
        distanceResult = if (userInfo.matchDistance == 1L) {
            val value = SharedPreferenceUtil.get(
                "key_distance_spark_empty",
                8L
            )
            value
        } else {
            userInfo.matchDistance
        }
        if (distanceResult == 2L) {
            distanceResult = 0L
        }
        this.distanceRecycler.vertical(1)
        val adapter = DistanceAdapter()
        this.distanceRecycler.adapter = adapter
        val data = TypeConfig.instance.typeDistanceSparkIsEmpty.data
        adapter.setList(data)
        adapter.setOnItemClickListenerEx { _, _, position ->
            val user = UserManager.instance.getUser()
            if (user != null) {
                if (!user.isGold && data[position].needGold) {
                    showUpgradeDialog(data[position].value)
                    return@setOnItemClickListenerEx
                }
            }
            var tempKey = data[position].key
            if (multiDistanceNum > 2 && tempKey != 0L) {
                tempKey = if (this.distanceResult.includeValue(tempKey)) {
                    this.distanceResult - tempKey
                } else {
                    if (this.distanceResult.valueBinaryLength() < multiDistanceNum) {
                        tempKey + this.distanceResult
                    } else {
                        this.distanceResult
                    }
                }

            }
            if (tempKey.valueBinaryLength() < 0) return@setOnItemClickListenerEx
            distanceResult = tempKey
            setSaveState(true)
            adapter.notifyDataSetChanged()
        }

    }

    /**
     * Dialog-based distance picker that writes only to distance. A matchDistance of 0 falls back
     * to the saved value (default 0); if both are 0, distance keeps 1.
     */
    @Suppress("unused")
    private fun initMatchDistance() {
        val data = TypeConfig.instance.typeDistanceSparkIsEmpty
        val savedDistance = if (userInfo.matchDistance != 0L) {
            userInfo.matchDistance
        } else {
            SharedPreferenceUtil.get("key_distance_spark_empty", 0L)
        }
        if (savedDistance != 0L) {
            distance = savedDistance
        }
        epLookingForDistance.arrowTitle = (data.getValueByKey(distance))
        epLookingForDistance.click {
            showDataChooseDialog(
                distance,
                getString(R.string.label_distance),
                data,
                supportBlank = false,
                onItemClick = {
                    distance = it
                    epLookingForDistance.arrowTitle =(data.getValueByKey(distance))
                }
            )
        }
    }

    /**
     * With the flag off, the row is hidden and userInfo.matchDisability is zeroed. It then equals
     * the still-zero working field, and save leaves it out.
     */
    private fun initMatchLiving() {
        val needMatchLiving = this.boolean(com.ralrofen.common.R.bool.need_match_living_with)
        if (!needMatchLiving) {
            this.epLookingForMatchLiving.gone()
            userInfo.matchDisability = 0L
            return
        }
        matchDisability = userInfo.matchDisability
        val showText= getMultiData(TypeConfig.instance.typeDisability.getValueListByKey(matchDisability))
        epLookingForMatchLiving.arrowTitle =(showText)
        epLookingForMatchLiving.click {
            showDataChooseDialog(
                matchDisability,
                getString(com.ralrofen.common.R.string.my_match_lives_with),
                TypeConfig.instance.typeDisability,
                TypeConfig.instance.typeDisability.data.size, false,
                getString(com.ralrofen.common.R.string.bottom_selected_muti),
                true
            ) {
                setSaveState(true)
                matchDisability = it
                epLookingForMatchLiving.arrowTitle =(getMultiData(TypeConfig.instance.typeDisability.getValueListByKey(it)))
            }
        }
    }

    /**
     * Used by the immediate-save paths. On success it refreshes the cached user and posts both
     * update events; on failure it toasts the error message. Unlike save, it does not close the
     * screen.
     */
    internal fun updateProfile(params: Map<String, String>) {
        ApiService.api.updateProfile(params)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                UserManager.instance.setUser(it)
                EventBusHelper.post(UpdateBasicInfoSuccessEvent())
                EventBusHelper.post(UpdateMyPreferenceEvent())
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * Wraps BottomSelectedDialog and logs Edit_Profile_Option_View. The first callback records
     * Result skip; the second records filled and forwards the chosen Long to onItemClick.
     * multiNum, chooseAtLeastOne and genderToPlural are passed through to the dialog.
     */
    private fun showDataChooseDialog(
        defaultData: Long,
        title: String,
        valueList: TypeEntityList,
        multiNum: Int = 1,
        supportBlank: Boolean = true,
        subTitle: String = "",
        chooseAtLeastOne: Boolean = false,
        genderToPlural: Boolean = false,
        onItemClick: (data: Long) -> Unit = {}
    ) {
        BottomSelectedDialog(this,
            valueList, defaultData, supportBlank, multiNum, subTitle, title, {
                val map = hashMapOf<String, String>().apply { set("Result","skip") }
                AnalysisHelper.logEvent("Edit_Profile_Option_View", map)
            }, {
                val map = hashMapOf<String, String>().apply { set("Result","filled") }
                AnalysisHelper.logEvent("Edit_Profile_Option_View", map)
                onItemClick.invoke(it)
            }, chooseAtLeastOne, genderToPlural).show()
    }

    /**
     * Joins with the default comma-and-space separator; an empty list gives an empty label.
     */
    internal fun getMultiData(dataList: List<String>): String {
        return dataList.joinToString()
    }

    /**
     * Forces fontScale to 1.0 on every call, so text on this screen ignores the system font size
     * setting.
     */
    override fun getResources(): Resources {
        val res = super.getResources()
        val newConfig = res.configuration
        newConfig.fontScale = 1.0f
        res.updateConfiguration(newConfig, res.displayMetrics)
        return res
    }

    /**
     * Row binding for list-mode distance. The gold tag shows on gold-only items when userInfo is
     * not gold. With more than two options, a checkbox is ticked when its key is included in
     * distanceResult, or when both are 0. Otherwise a single-choice icon ticks only the equal key.
     * Disabled items are drawn at 20% opacity and their root is disabled.
     */
    inner class DistanceAdapter : BaseQuickAdapter<TypeEntity, BaseViewHolder>(com.ralrofen.common.R.layout.layout_select_item) {
        override fun convert(holder: BaseViewHolder, item: TypeEntity) {
            holder.getView<TextView>(com.ralrofen.common.R.id.title).run {
                text = item.value
            }
            holder.getView<TextView>(com.ralrofen.common.R.id.tvGold).visible(item.needGold && !userInfo.isGold)
            holder.getView<ImageView>(com.ralrofen.common.R.id.checkbox).run {
                if (multiDistanceNum > 2) {
                    setImageResource(com.ralrofen.common.R.drawable.selector_check_box)
                    if (distanceResult == 0L && distanceResult == item.key) {
                        isSelected = true
                    } else {
                        isSelected = distanceResult.includeValue(item.key)
                    }
                } else {
                    setImageResource(com.ralrofen.common.R.drawable.selector_auto_message_item)
                    isSelected = distanceResult == item.key
                }
            }
            // Alpha is reset first because views are recycled and may still carry 0.2 from an
            // earlier disabled item.
            holder.itemView.alpha = 1F
            if (!item.enableItem) {
                holder.itemView.alpha = 0.2F
            }
            holder.setEnabled(com.ralrofen.common.R.id.rlRoot, item.enableItem)
        }
    }

    /**
     * Same binding for genders: titles pass through genderToPlural, and multi-select applies when
     * there is more than one option.
     */
    inner class GenderAdapter : BaseQuickAdapter<TypeEntity, BaseViewHolder>(com.ralrofen.common.R.layout.layout_select_item) {
        override fun convert(holder: BaseViewHolder, item: TypeEntity) {
            holder.getView<TextView>(com.ralrofen.common.R.id.title).run {
                text = item.value.genderToPlural()
            }
            holder.getView<TextView>(com.ralrofen.common.R.id.tvGold).visible(item.needGold && !userInfo.isGold)
            holder.getView<ImageView>(com.ralrofen.common.R.id.checkbox).run {
                if (multiNum > 1) {
                    setImageResource(com.ralrofen.common.R.drawable.selector_check_box)
                    if (result == 0L && result == item.key) {
                        isSelected = true
                    } else {
                        isSelected = result.includeValue(item.key)
                    }
                } else {
                    setImageResource(com.ralrofen.common.R.drawable.choice_single_selector)
                    isSelected = result == item.key
                }
            }
            holder.itemView.alpha = 1F
            if (!item.enableItem) {
                holder.itemView.alpha = 0.2F
            }
            holder.setEnabled(com.ralrofen.common.R.id.rlRoot, item.enableItem)
        }
    }
}
